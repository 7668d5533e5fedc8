package org.torbelor.core.data.interfaces;

import org.torbelor.core.data.events.CatalogChangeListener;

/**
 * A catalog that tells listeners about each step of an addition, removal or edit.
 * 
 * @param <T> the type of the items
 */
public interface ListenableCatalog<T extends CatalogItem> extends Catalog<T> {

	/**
	 * Adds a listener; adding one that is already there has no effect.
	 * 
	 * @param l the listener
	 */
	public void addCatalogChangeListener(CatalogChangeListener l);

	/**
	 * Removes a listener.
	 * 
	 * @param l the listener
	 */
	public void removeCatalogChangeListener(CatalogChangeListener l);
}
