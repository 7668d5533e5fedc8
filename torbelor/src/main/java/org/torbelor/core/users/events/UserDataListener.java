package org.torbelor.core.users.events;

import java.util.EventListener;

import org.torbelor.core.data.events.DatasourceChangeListener;

/**
 * Follows the users of a {@link org.torbelor.core.users.UserManager}. The manager tells it of each
 * user added, deleted or changed (also of a user logging on or off), on the thread that made the
 * change.
 * <p>
 * When the users may all have changed at once, because the PersistenceManager has switched to
 * another data source or another shop has changed the stored users, the manager calls
 * {@link #DatasourceChanged(boolean)} with <code>true</code> instead: the listener reads all users
 * again.
 */
public interface UserDataListener extends EventListener, DatasourceChangeListener {

	/**
	 * A user was added.
	 * 
	 * @param e the event, naming the user
	 */
	public void userAdded(UserDataEvent e);

	/**
	 * A user was deleted.
	 * 
	 * @param e the event, naming the user
	 */
	public void userDeleted(UserDataEvent e);

	/**
	 * A user's data changed: its password or a capability, or it logged on or off.
	 * 
	 * @param e the event, naming the user
	 */
	public void userDataChanged(UserDataEvent e);
}
