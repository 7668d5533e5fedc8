package org.torbelor.core.users;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.torbelor.core.data.PersistentMap;
import org.torbelor.core.data.database.PersistenceManager;
import org.torbelor.core.data.events.DatasourceChangeListener;
import org.torbelor.core.data.events.ExternalModificationListener;
import org.torbelor.core.users.events.UserDataEvent;
import org.torbelor.core.users.events.UserDataListener;

/**
 * Holds the users of the shop, logs them on and off, and tells its {@link UserDataListener}s of
 * added and changed users.
 * <p>
 * <b>Storage.</b> The users are kept through the PersistenceManager in a {@link PersistentMap} of
 * name to user, so they are there again when the shop starts anew. Each user is stored in the table
 * of its own class, subclasses of {@link User} included. A change made through a user's setters is
 * stored at once. The manager gives out the same user object for a name as long as the
 * PersistenceManager keeps its objects (until it closes or switches to another data source).
 * <p>
 * <b>Logon.</b> A web session holds at most one user: {@link #logOn(User, HttpSession)} binds the
 * user to the session, {@link #logOff(HttpSession)} unbinds it, and so does the end of the session
 * (it is invalidated or times out). Binding calls the user's {@link User#loggedOn(Object)} and
 * unbinding its {@link User#loggedOff(Object)}, both with the session; each is reported to the
 * listeners as <code>userDataChanged</code>. A switch to another data source logs the users off.
 * <p>
 * <b>Events</b> come on the thread that made the change. A change made by another shop on the same
 * database, or a switch to another data source, is reported as
 * {@link UserDataListener#DatasourceChanged(boolean)} with <code>true</code>.
 * <p>
 * There is one manager, {@link #getInstance()}. The class is thread-safe.
 */
public class UserManager implements DatasourceChangeListener, ExternalModificationListener {

	/**
	 * The session attribute under which a web session keeps its logon.
	 */
	public static final String SESSION_ATTRIBUTE = "org.torbelor.core.users.UserManager.logon";

	/**
	 * Id of the persistent map of the users.
	 */
	private static final String USERS_ID = "users";

	private static final Comparator<User> BY_NAME = Comparator.comparing(User::getName);

	/**
	 * Guarded by the class lock that getInstance holds.
	 */
	private static UserManager s_umInstance = null;

	/**
	 * The users by name, stored by the PersistenceManager. This manager is the map's host, so it is
	 * told when the map has to be read again.
	 */
	private final PersistentMap<String, User> m_pmUsers;

	/**
	 * Guards the map: each change is a read and a write.
	 */
	private final Object m_oLock = new Object();

	/**
	 * Copy-on-write: firing iterates a snapshot without a lock, and a listener may add or remove
	 * listeners while it is being told.
	 */
	private final List<UserDataListener> m_lListeners = new CopyOnWriteArrayList<UserDataListener>();

	/**
	 * The logons of web sessions that have not ended yet, guarded by itself.
	 */
	private final List<Logon> m_lLogons = new ArrayList<Logon>();

	private UserManager() {
		m_pmUsers = new PersistentMap<String, User>(this, USERS_ID, String.class, User.class);
	}

	/**
	 * Returns the user manager, created on the first call.
	 * 
	 * @return the user manager
	 */
	public static synchronized UserManager getInstance() {
		if (s_umInstance == null) s_umInstance = new UserManager();
		return s_umInstance;
	}

	// ///////////////////////////////////////////////////////
	// Users
	// ///////////////////////////////////////////////////////

	/**
	 * Returns all users, sorted by name.
	 * 
	 * @return an unmodifiable copy, which later changes do not affect
	 */
	public Collection<User> getUsers() {
		List<User> rt;
		synchronized (m_oLock) {
			rt = new ArrayList<User>(m_pmUsers.values());
		}
		for (User user : rt)
			user.setManager(this);
		rt.sort(BY_NAME);
		return Collections.unmodifiableList(rt);
	}

	/**
	 * Returns the user of the given name.
	 * 
	 * @param sName the name
	 * @return the user, or null if there is none of that name (or the name is null)
	 */
	public User getUser(String sName) {
		if (sName == null) return null;
		User rt;
		synchronized (m_oLock) {
			rt = m_pmUsers.get(sName);
		}
		// Same as in getUsers: recovered users get this manager before they are given out.
		if (rt != null) rt.setManager(this);
		return rt;
	}

	/**
	 * Adds a user and stores it; the listeners get <code>userAdded</code>.
	 * 
	 * @param user the user, not null
	 * @return true if it was added; false if there is a user of that name already, or the users
	 *         cannot be stored (no database)
	 */
	public boolean addUser(User user) {
		if (user == null) throw new NullPointerException("no user to add");
		synchronized (m_oLock) {
			// Checked first, since putting a user under a name already taken would replace the
			// existing user.
			if (m_pmUsers.get(user.getName()) != null) return false;
			if (m_pmUsers.put(user.getName(), user) == null) return false;
			user.setManager(this);
		}
		// Listeners run outside the lock, so a slow listener holds up no other access to the
		// users.
		fire(user, EventType.ADDED);
		return true;
	}

	/**
	 * Stores a changed user of this manager and tells the listeners. Called by the user.
	 */
	void store(User user) {
		synchronized (m_oLock) {
			// Ignores a user held by another manager, and one whose name now maps to a different
			// object, so a stale copy cannot overwrite the stored user.
			if (user.getManager() != this || m_pmUsers.get(user.getName()) != user) return;
			// putting it again updates its row and tells other shops that the users have changed
			m_pmUsers.put(user.getName(), user);
		}
		fire(user, EventType.CHANGED);
	}

	/**
	 * Tells the listeners that a user of this manager has changed. Called by the user.
	 */
	void fireUserDataChanged(User user) {
		// Only users held by this manager are reported.
		if (user.getManager() == this) fire(user, EventType.CHANGED);
	}

	// ///////////////////////////////////////////////////////
	// Logon
	// ///////////////////////////////////////////////////////

	/**
	 * Logs a user on in a web session, in place of the user logged on there before (who is logged
	 * off). The session keeps the logon until {@link #logOff(HttpSession)} or its end.
	 * 
	 * @param user a user of this manager, as {@link #getUser(String)} gives it
	 * @param session the session
	 * @return true if the user is logged on; false if the user is not one of this manager's, or an
	 *         argument is null
	 */
	public boolean logOn(User user, HttpSession session) {
		// Identity, not equality: only the very object this manager holds may log on, because only
		// that object's changes reach the store.
		if (user == null || session == null || getUser(user.getName()) != user) return false;
		// A new Logon each time, so logging on again in the same session still replaces the
		// attribute. Replacing it makes the container unbind the old logon, which logs its user
		// off, and bind the new one.
		session.setAttribute(SESSION_ATTRIBUTE, new Logon(this, user));
		return true;
	}

	/**
	 * Logs off the user logged on in a web session, if any.
	 * 
	 * @param session the session, or null
	 */
	public void logOff(HttpSession session) {
		if (session == null) return;
		try {
			// Removing the attribute unbinds the logon, and that logs the user off.
			session.removeAttribute(SESSION_ATTRIBUTE);
		} catch (IllegalStateException e) {
			// the session has ended, and its logon with it
		}
	}

	/**
	 * Returns the user logged on in a web session.
	 * 
	 * @param session the session, or null
	 * @return the user; null if nobody is logged on there, the session has ended or is null, or the
	 *         user is no longer one of this manager's
	 */
	public User getCurrentUser(HttpSession session) {
		if (session == null) return null;
		Object o;
		try {
			o = session.getAttribute(SESSION_ATTRIBUTE);
		} catch (IllegalStateException e) {
			return null;
		}
		if (!( o instanceof Logon )) return null;
		User user = ( (Logon) o ).m_user;
		// A logon whose user is no longer the object this manager holds under that name gives
		// null.
		return getUser(user.getName()) == user ? user : null;
	}

	/**
	 * Ends the web logons of all users.
	 */
	private void logOffEverywhere() {
		List<Logon> ended;
		synchronized (m_lLogons) {
			// Copied first, because each removal below runs valueUnbound, which takes this logon
			// out of the list while the loop would still be iterating it.
			ended = new ArrayList<Logon>(m_lLogons);
		}
		for (Logon l : ended) {
			// Only a logon still bound is removed, so a newer logon in the same session is left
			// alone.
			try {
				// unbinding calls valueUnbound, which logs the user off
				if (l.m_session.getAttribute(SESSION_ATTRIBUTE) == l) l.m_session.removeAttribute(SESSION_ATTRIBUTE);
			} catch (IllegalStateException e) {
				// the session is ending; the container unbinds the logon
			}
		}
	}

	/**
	 * The logon of a user in a web session, kept as a session attribute. The container tells it
	 * when it is bound to the session and when it is unbound (removed, replaced, or the session
	 * ended); the user logs on and off then.
	 */
	private static final class Logon implements HttpSessionBindingListener {

		private final UserManager m_um;

		private final User m_user;

		/**
		 * Set when the logon is bound; logOffEverywhere needs it to reach the session.
		 */
		private HttpSession m_session = null;

		Logon(UserManager um, User user) {
			m_um = um;
			m_user = user;
		}

		@Override
		public void valueBound(HttpSessionBindingEvent event) {
			synchronized (m_um.m_lLogons) {
				// The session and the list entry are set together under the list's lock, so
				// logOffEverywhere never finds this logon without its session.
				m_session = event.getSession();
				m_um.m_lLogons.add(this);
			}
			// The user's hook and the listeners run outside the lock.
			m_user.loggedOn(event.getSession());
			m_um.fireUserDataChanged(m_user);
		}

		@Override
		public void valueUnbound(HttpSessionBindingEvent event) {
			synchronized (m_um.m_lLogons) {
				m_um.m_lLogons.remove(this);
			}
			m_user.loggedOff(event.getSession());
			m_um.fireUserDataChanged(m_user);
		}
	}

	// ///////////////////////////////////////////////////////
	// Listeners
	// ///////////////////////////////////////////////////////

	/**
	 * Adds a listener; adding one that is there already has no effect.
	 * 
	 * @param l the listener
	 */
	public void addUserDataListener(UserDataListener l) {
		// A null listener is ignored.
		if (l != null && !m_lListeners.contains(l)) m_lListeners.add(l);
	}

	/**
	 * Removes a listener.
	 * 
	 * @param l the listener
	 */
	public void removeUserDataListener(UserDataListener l) {
		m_lListeners.remove(l);
	}

	private enum EventType {
		ADDED, CHANGED
	}

	private void fire(User user, EventType type) {
		UserDataEvent e = new UserDataEvent(this, user);
		for (UserDataListener l : m_lListeners) {
			switch (type) {
			case ADDED:
				l.userAdded(e);
				break;
			// Every type but ADDED is reported as a change.
			default:
				l.userDataChanged(e);
			}
		}
	}

	/**
	 * Called by the map of the users after the PersistenceManager switched to another data source
	 * (only with pumpUp true): the users logged on came from the old one and are logged off, and the
	 * listeners read all users again.
	 * 
	 * @see org.torbelor.core.data.events.DatasourceChangeListener#DatasourceChanged(boolean)
	 */
	@Override
	public void DatasourceChanged(boolean pumpUp) {
		// With false, nothing happens.
		if (!pumpUp) return;
		// Logons are ended before the listeners read the users again, so no listener sees a user
		// of the old source still logged on.
		logOffEverywhere();
		for (UserDataListener l : m_lListeners)
			l.DatasourceChanged(true);
	}

	/**
	 * Called by the map of the users when another shop has changed the stored users: the listeners
	 * read all users again.
	 * 
	 * @see org.torbelor.core.data.events.ExternalModificationListener#externalModificationOccurred()
	 */
	@Override
	public void externalModificationOccurred() {
		// Unlike a switch of data source, this leaves the logons in place.
		for (UserDataListener l : m_lListeners)
			l.DatasourceChanged(true);
	}
}
