package org.torbelor.core;

import java.awt.Window;

import org.torbelor.core.data.database.PersistenceManager;

/**
 * The shop. There is one at a time: each new shop becomes the instance, and registers with the
 * PersistenceManager, which tells other shop instances on the same database apart by it. A
 * subclass fills an empty database in initializeData.
 */
public class Shop {

	private static Shop instance;

	private static PreferenceStorage preferenceStorage;

	private final Timer timer = new Timer();

	public Shop() {
		synchronized (Shop.class) {
			// The instance is set before registering, so code run during registerShop sees this
			// shop through getInstance. A subclass's fields are not yet set at that point.
			instance = this;
		}
		PersistenceManager.getInstance().registerShop(this);
	}

	/**
	 * The current shop, or null before the first one is made.
	 */
	public static synchronized Shop getInstance() {
		return instance;
	}

	public static synchronized PreferenceStorage getPreferenceStorage() {
		// One storage serves all shops. It is created, and its file read, on the first call, which
		// may throw a RuntimeException.
		if (preferenceStorage == null) {
			preferenceStorage = new PreferenceStorage();
		}
		return preferenceStorage;
	}

	/**
	 * @return the shop's clock
	 */
	public Timer getTimer() {
		return timer;
	}

	/**
	 * The shop's main window, or null; this shop shows none.
	 */
	public Window getShopFrame() {
		return null;
	}

	/**
	 * Whether users are logged on at a sales point.
	 */
	public boolean checkForRunningProcessesAndUser() {
		return !PersistenceManager.getInstance().getUserSessions().isEmpty();
	}

	/**
	 * Logs every user off.
	 */
	public void forceGlobalProcessTermination() {
		// Iterates a copy, so logging off may change the session collection without disturbing the
		// loop.
		for (PersistenceManager.LogonInformation session : PersistenceManager.getInstance().getUserSessions().toArray(
				new PersistenceManager.LogonInformation[0])) {
			PersistenceManager.getInstance().logoffUser(session.getSalesPoint());
		}
	}

	/**
	 * Fills an empty database with the shop's first data; a plain shop has none.
	 */
	public void initializeData() {
	}
}
