package org.torbelor.core.users;

/**
 * A named right of a {@link User}, granted to the user or not: e.g. "admin", which a page shows its
 * administration part for (the web tag <code>hasCapability</code> asks
 * <code>user.getCapability("admin").isGranted()</code>).
 * <p>
 * A capability is a value: a name and whether it is granted, nothing more. A user keeps its
 * capabilities with its other data and gives out new objects of this class; to change one, set a
 * new capability of the same name with {@link User#setCapability(Capability)}.
 */
public final class Capability {

	private final String m_sName;

	private final boolean m_fGranted;

	/**
	 * Creates a capability.
	 * 
	 * @param sName the name, not null
	 * @param fGranted whether the capability is granted
	 */
	public Capability(String sName, boolean fGranted) {
		// A null name is refused here, because User keys its capabilities by name in a sorted map,
		// and that map takes no null key.
		if (sName == null) throw new NullPointerException("a capability needs a name");
		m_sName = sName;
		m_fGranted = fGranted;
	}

	/**
	 * @return the name of this capability
	 */
	public String getName() {
		return m_sName;
	}

	/**
	 * @return true if the capability is granted, false if it is denied
	 */
	public boolean isGranted() {
		return m_fGranted;
	}
}
