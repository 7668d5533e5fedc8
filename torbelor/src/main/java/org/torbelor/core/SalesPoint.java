package org.torbelor.core;

/**
 * A place in the shop where a user works; a user logs on at a sales point.
 */
public class SalesPoint {
}
