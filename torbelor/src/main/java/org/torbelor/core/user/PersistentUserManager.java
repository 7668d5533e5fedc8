package org.torbelor.core.user;

import javax.servlet.http.HttpSession;

import org.torbelor.core.database.PersistentStore;

/**
 * Stores users, and keeps the user logged in with an HTTP session, so that every manager sees the
 * same login.
 */
public class PersistentUserManager extends PersistentStore<PersistentUser, UserIdentifier> {

	/**
	 * Prefixed with the class name so the attribute does not clash with others in the same
	 * session.
	 */
	private static final String SESSION_USER = PersistentUserManager.class.getName() + ".user";

	public PersistentUserManager() {
		super(PersistentUser.class);
	}

	public void login(PersistentUser user, HttpSession session) {
		session.setAttribute(SESSION_USER, user);
	}

	public void logout(HttpSession session) {
		session.removeAttribute(SESSION_USER);
	}

	/**
	 * The user logged in with this session, or null when none of the given type is.
	 */
	public <T extends PersistentUser> T getUserByToken(Class<T> type, HttpSession session) {
		Object user = session.getAttribute(SESSION_USER);
		// A logged-in user of another type gives null, not a ClassCastException.
		return type.isInstance(user) ? type.cast(user) : null;
	}
}
