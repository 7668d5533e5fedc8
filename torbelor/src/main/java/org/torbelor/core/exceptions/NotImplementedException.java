package org.torbelor.core.exceptions;

/**
 * Thrown by methods of an interface that the implementing class does not offer.
 */
public class NotImplementedException extends RuntimeException {

	/**
	 * It has only the default constructor, so it carries no message.
	 */
	private static final long serialVersionUID = 1L;
}
