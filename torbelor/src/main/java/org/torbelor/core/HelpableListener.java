package org.torbelor.core;

import org.torbelor.core.data.events.DatasourceChangeListener;

/**
 * A model that follows a data source only while someone follows the model, driven by a
 * {@link ListenerHelper}: the helper calls {@link #subscribe()} when the model gets its first
 * listener and {@link #unsubscribe()} when it loses its last one. While unsubscribed the model
 * hears of no change, so the helper has it rebuilt through {@link #updateModel()} whenever it is
 * read.
 */
public interface HelpableListener extends DatasourceChangeListener {

	/**
	 * Starts following the data source (registers the model as its listener).
	 */
	public void subscribe();

	/**
	 * Stops following the data source.
	 */
	public void unsubscribe();

	/**
	 * Rebuilds the model from the data source, without telling the model's listeners.
	 */
	public void updateModel();
}
