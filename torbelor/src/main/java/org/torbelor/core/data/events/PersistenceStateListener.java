package org.torbelor.core.data.events;

import org.torbelor.core.data.database.DatabaseConnection;

/**
 * Follows the state of the PersistenceManager: its connection, its latency and what it is doing.
 */
public interface PersistenceStateListener {

	/**
	 * Reported through connectionStateChanged together with the connection concerned.
	 */
	public enum ConnectionState {
		NO_CONNECTION_SET, CONNECTING, CONNECTED, DISCONNECTED
	}

	/**
	 * Reported through operationalStateChanged together with the object concerned.
	 */
	public enum OperationalState {
		IDLE, LOAD, SAVE, REMOVE, ALTER, MODIFICATION_CHECK
	}

	public void connectionStateChanged(ConnectionState state, DatabaseConnection connection);

	/**
	 * @param nanosAvg the average latency of the last operations in nanoseconds
	 */
	public void latencyChanged(float nanosAvg);

	public void operationalStateChanged(OperationalState state, Object o);
}
