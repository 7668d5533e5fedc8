package org.torbelor.core.users;

/**
 * A user of the shop.
 */
public class User {

	/**
	 * Tells those who follow this user that its data has changed.
	 */
	public void fireUserDataChanged() {
	}
}
