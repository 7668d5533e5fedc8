package org.torbelor.core.users;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

import org.torbelor.core.data.database.PersistenceProperty;
import org.torbelor.core.data.database.RecoveryConstructor;
import org.torbelor.core.data.interfaces.SpItem;

/**
 * A user of the shop: a name, a garbled password and named capabilities that are granted or not.
 * <p>
 * <b>Storage.</b> The {@link UserManager} keeps its users through the PersistenceManager. Of a user
 * it stores the name (the field <code>m_sName</code>, the user's unique key), the garbled password
 * and the capabilities. Subclasses may add fields of their own; what is no data (listeners,
 * sessions, caches) must be kept out of the store by making it <code>transient</code> or by
 * annotating it <code>@PersistenceProperty(follow=false)</code>. A subclass is recovered through a
 * constructor of its own annotated <code>@RecoveryConstructor(parameters = "m_sName")</code>, like
 * {@link #User(String)}.
 * <p>
 * <b>Password.</b> Only the garbled password is kept: {@link #setPassWd(String)} takes a password
 * garbled by {@link #garblePassWD(String)}, and {@link #isPassWd(String)} garbles the password it
 * is given and compares the results. A new user has no password, so no password fits until one is
 * set.
 * <p>
 * <b>Changes.</b> While the user is held by a UserManager, each change made through
 * {@link #setPassWd(String)} or {@link #setCapability(Capability)} is stored at once and reported to
 * the manager's listeners as <code>userDataChanged</code>. A user not (yet) added keeps its changes
 * until it is added.
 */
public class User implements SpItem {

	/**
	 * Length of a garbled password: 64 hexadecimal digits.
	 */
	private static final int GARBLED_LENGTH = 64;

	/**
	 * The name, unique among the users of a manager.
	 */
	@PersistenceProperty(isUnique = true)
	private final String m_sName;

	/**
	 * The garbled password, or null while the user has none.
	 */
	private String m_sPassWd = null;

	/**
	 * The capabilities, sorted by name: for each the URL-encoded name, "=" and "1" if it is granted
	 * or "0" if not, joined by "&amp;"; e.g. <code>admin=1&amp;rent=0</code>.
	 */
	@PersistenceProperty(isLongString = true)
	private String m_sCapabilities = "";

	/**
	 * The manager holding this user, or null; set by the manager, not stored.
	 */
	private transient UserManager m_umManager = null;

	/**
	 * Creates a user without password and without capabilities. The PersistenceManager recovers
	 * users through this constructor.
	 * 
	 * @param sName the name, not null
	 */
	@RecoveryConstructor(parameters = "m_sName")
	public User(String sName) {
		super();
		// The name is the user's key in the store, so a user without one is refused before
		// anything is set.
		if (sName == null) throw new NullPointerException("a user needs a name");
		m_sName = sName;
	}

	/**
	 * Returns the name, which identifies the user.
	 * 
	 * @return the name
	 */
	@Override
	public String getName() {
		return m_sName;
	}

	// ///////////////////////////////////////////////////////
	// Password
	// ///////////////////////////////////////////////////////

	/**
	 * Garbles a password, one way: the password cannot be found back from the result. The same
	 * password always gives the same result: the hexadecimal SHA-256 hash of its UTF-8 bytes.
	 * 
	 * @param sPassWd the password in plain text, not null
	 * @return the garbled password, 64 lower-case hexadecimal digits
	 */
	public static String garblePassWD(String sPassWd) {
		if (sPassWd == null) throw new NullPointerException("no password to garble");
		byte[] hash;
		try {
			hash = MessageDigest.getInstance("SHA-256").digest(sPassWd.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			// every Java platform has SHA-256
			throw new IllegalStateException(e);
		}
		// Each of the 32 hash bytes gives two digits, so the result is always 64 long.
		StringBuilder sb = new StringBuilder(GARBLED_LENGTH);
		for (byte b : hash) {
			// High nibble first. Masking with 0xf undoes the sign extension of a negative byte, so
			// 0xA3 gives "a3".
			sb.append(Character.forDigit(( b >> 4 ) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}

	/**
	 * Sets the password. It must be garbled already: pass
	 * <code>garblePassWD(thePlainPassword)</code>.
	 * 
	 * @param sGarbledPassWd the password garbled by {@link #garblePassWD(String)}
	 */
	public void setPassWd(String sGarbledPassWd) {
		synchronized (this) {
			// The argument must not be null. Setting the value it already has stores nothing and
			// tells no listener.
			if (sGarbledPassWd.equals(m_sPassWd)) return;
			m_sPassWd = sGarbledPassWd;
		}
		// Stored outside the user's lock, so this thread never holds the user's lock while the
		// manager takes its own.
		changed();
	}

	/**
	 * Checks a password: garbles it and compares the result with the garbled password of this
	 * user.
	 * 
	 * @param sPassWd the password in plain text
	 * @return true if it is the user's password; false for any other, for null, and while the user
	 *         has no password
	 */
	public boolean isPassWd(String sPassWd) {
		// Read once into a local, so a concurrent setPassWd cannot change it between the null
		// check and the compare.
		String sStored = m_sPassWd;
		if (sPassWd == null || sStored == null) return false;
		return garblePassWD(sPassWd).equals(sStored);
	}

	// ///////////////////////////////////////////////////////
	// Capabilities
	// ///////////////////////////////////////////////////////

	/**
	 * Returns the capability of the given name.
	 * 
	 * @param sName the name of the capability
	 * @return a capability telling whether it is granted, or null if the user has no capability of
	 *         that name (or the name is null)
	 */
	public Capability getCapability(String sName) {
		if (sName == null) return null;
		// The stored string is parsed on every call, and a new Capability is built each time.
		Boolean granted = parseCapabilities(m_sCapabilities).get(sName);
		return granted == null ? null : new Capability(sName, granted.booleanValue());
	}

	/**
	 * Sets a capability, in place of the one of the same name if the user has one.
	 * 
	 * @param capability the capability, granted or not
	 */
	public void setCapability(Capability capability) {
		if (capability == null) throw new NullPointerException("no capability to set");
		synchronized (this) {
			// Parsing, changing and writing back all happen under the user's lock, so two
			// concurrent calls cannot lose each other's change.
			Map<String, Boolean> m = parseCapabilities(m_sCapabilities);
			Boolean old = m.put(capability.getName(), Boolean.valueOf(capability.isGranted()));
			// An unchanged value is neither stored nor reported; a new name always is.
			if (old != null && old.booleanValue() == capability.isGranted()) return;
			m_sCapabilities = formatCapabilities(m);
		}
		changed();
	}

	/**
	 * Reads the stored form of the capabilities, see {@link #m_sCapabilities}.
	 */
	private static Map<String, Boolean> parseCapabilities(String s) {
		Map<String, Boolean> rt = new TreeMap<String, Boolean>();
		// A null stored form reads as no capabilities.
		if (s == null) return rt;
		for (String entry : s.split("&")) {
			// The split is at the last '='. URL-encoding writes any '=' of a name as %3D and any
			// '&' as %26, so neither can break an entry. Anything but "1" after the '=' means not
			// granted.
			int i = entry.lastIndexOf('=');
			if (i < 0) continue;
			rt.put(URLDecoder.decode(entry.substring(0, i), StandardCharsets.UTF_8), Boolean.valueOf(entry.substring(i + 1).equals("1")));
		}
		return rt;
	}

	/**
	 * Writes the stored form of the capabilities, see {@link #m_sCapabilities}.
	 */
	private static String formatCapabilities(Map<String, Boolean> m) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Boolean> e : m.entrySet()) {
			if (sb.length() > 0) sb.append('&');
			// The TreeMap yields entries sorted by name, so the same capabilities always give the
			// same string; "a&b" is written as a%26b.
			sb.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=').append(e.getValue().booleanValue() ? '1' : '0');
		}
		return sb.toString();
	}

	// ///////////////////////////////////////////////////////
	// Logon
	// ///////////////////////////////////////////////////////

	/**
	 * Called by the {@link UserManager} when this user has logged on. Does nothing here; subclasses
	 * override it, e.g. to remember the session.
	 * 
	 * @param oFrom where the user logged on: the <code>javax.servlet.http.HttpSession</code> of a
	 *            web logon
	 */
	public void loggedOn(Object oFrom) {
	}

	/**
	 * Called by the {@link UserManager} when this user has logged off, also when its session ended
	 * or the user was deleted. Does nothing here; subclasses override it.
	 * 
	 * @param oTo where the user logged off: the session given to {@link #loggedOn(Object)}
	 */
	public void loggedOff(Object oTo) {
	}

	// ///////////////////////////////////////////////////////
	// Events
	// ///////////////////////////////////////////////////////

	/**
	 * Tells those who follow this user that its data has changed: the listeners of the
	 * {@link UserManager} holding this user get <code>userDataChanged</code>. Nothing is stored; a
	 * user held by no manager tells nobody. The PersistenceManager calls this when the user logs on
	 * or off at a sales point.
	 */
	public void fireUserDataChanged() {
		UserManager um = m_umManager;
		// Read once into a local, so a manager set to null by another thread in between is not
		// called.
		if (um != null) um.fireUserDataChanged(this);
	}

	/**
	 * Stores a change through the manager holding this user, which tells its listeners.
	 */
	private void changed() {
		UserManager um = m_umManager;
		// A user held by no manager keeps the change only in memory, and it is stored when the
		// user is added.
		if (um != null) um.store(this);
	}

	/**
	 * @return the manager holding this user, or null
	 */
	UserManager getManager() {
		return m_umManager;
	}

	/**
	 * @param um the manager now holding this user, or null when it lets it go
	 */
	void setManager(UserManager um) {
		m_umManager = um;
	}
}
