package org.torbelor.desktop;

import org.torbelor.core.users.User;

/**
 * Chooses the users a user list shows.
 */
public interface UserFilter {

	/**
	 * @param user A user.
	 * @return Whether the user is shown.
	 */
	public boolean match(User user);
}
