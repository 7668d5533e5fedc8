package org.torbelor.core.data.events;

/**
 * Told when another shop instance has changed the data this listener shows.
 */
public interface ExternalModificationListener {

	/**
	 * No details are passed, so the listener has to reload what it shows.
	 */
	public void externalModificationOccurred();
}
