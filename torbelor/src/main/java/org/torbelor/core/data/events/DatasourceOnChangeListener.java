package org.torbelor.core.data.events;

/**
 * Told before the PersistenceManager's data source changes or is cleared.
 */
public interface DatasourceOnChangeListener {

	/**
	 * Called while the old data source is still set.
	 */
	public void DatasourceOnChange();
}
