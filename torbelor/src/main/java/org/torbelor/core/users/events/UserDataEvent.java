package org.torbelor.core.users.events;

import java.util.EventObject;

import org.torbelor.core.users.User;

/**
 * Tells a {@link UserDataListener} which user was added, deleted or changed. The source is the
 * {@link org.torbelor.core.users.UserManager} that holds (or held) the user.
 */
public class UserDataEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so a serialized event does not carry the user, and getUser on a deserialized
	 * event gives null.
	 */
	private final transient User m_user;

	/**
	 * Creates an event.
	 * 
	 * @param source the user manager
	 * @param user the user concerned
	 */
	public UserDataEvent(Object source, User user) {
		super(source);
		m_user = user;
	}

	/**
	 * @return the user that was added, deleted or changed
	 */
	public User getUser() {
		return m_user;
	}
}
