package org.torbelor.core.data.events;

/**
 * Told when the registered database connections, or the selected one, have changed.
 */
public interface DatabaseConnectionListener {

	/**
	 * Takes no argument, so the listener has to look up the current connections itself.
	 */
	public void DatabaseConnectionUpdate();
}
