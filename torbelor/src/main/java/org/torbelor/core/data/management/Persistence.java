/*
 * Exposes a PersistenceManager as a JMX bean. Each getter asks the wrapped manager at the moment
 * it is read, and the one setter passes the performance mode straight on, so the bean keeps no
 * state of its own.
 */
package org.torbelor.core.data.management;

import org.torbelor.core.data.database.DatabaseConnection;
import org.torbelor.core.data.database.PersistenceManager;

/**
 * The JMX bean of a PersistenceManager.
 */
public class Persistence implements PersistenceMBean {

	private final PersistenceManager manager;

	public Persistence(PersistenceManager manager) {
		this.manager = manager;
	}

	@Override
	public boolean isOpen() {
		return manager.isOpen();
	}

	@Override
	public String getDatabaseConnection() {
		DatabaseConnection connection = manager.getDatabaseConnection();
		// A manager without a connection shows as null instead of failing.
		return connection == null ? null : connection.getName();
	}

	@Override
	public boolean isPerformanceMode() {
		return manager.isPerformanceMode();
	}

	@Override
	public void setPerformanceMode(boolean value) {
		manager.setPerformanceMode(value);
	}

	@Override
	public int getTableCacheSize() {
		return manager.getTableCache().size();
	}

	@Override
	public int getObjectCacheSize() {
		return manager.getObjectCache().size();
	}

	@Override
	public int getUserSessionCount() {
		return manager.getUserSessions().size();
	}
}
