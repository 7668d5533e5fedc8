package org.torbelor.core.data.events;

/**
 * Told when the PersistenceManager's data source has changed: first with pumpUp false (drop what
 * was read from the old source), then with pumpUp true (read again from the new one).
 */
public interface DatasourceChangeListener {

	/**
	 * Called twice for each change, so work meant for one phase must check pumpUp.
	 */
	public void DatasourceChanged(boolean pumpUp);
}
