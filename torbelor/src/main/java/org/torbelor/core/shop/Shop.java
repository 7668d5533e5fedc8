package org.torbelor.core.shop;

import org.torbelor.core.database.Database;
import org.torbelor.core.time.Time;

/**
 * The shop: its clock and its database.
 */
public enum Shop {
	INSTANCE;

	private final Time time = new Time();

	/**
	 * Opens the database, creating its tables, before any data is written.
	 */
	public void initializePersistent() {
		// An entity manager is opened and closed at once, just to start the database up; nothing
		// is read or written.
		Database.INSTANCE.getEntityManagerFactory().createEntityManager().close();
	}

	public Time getTime() {
		return time;
	}
}
