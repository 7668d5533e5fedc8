package org.torbelor.core.data.events;

import java.util.EventObject;

import org.torbelor.core.data.interfaces.CatalogItem;
import org.torbelor.core.data.interfaces.DataBasket;
import org.torbelor.core.data.interfaces.ListenableCatalog;

/**
 * Tells a {@link CatalogChangeListener} about one step of a change of a catalog.
 */
public class CatalogChangeEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, like the basket: a deserialized event returns null for both, and only the source
	 * is kept.
	 */
	private final transient CatalogItem m_ciAffected;

	private final transient DataBasket m_dbBasket;

	/**
	 * @param source the catalog that changes
	 * @param affected the item concerned
	 * @param db the basket the change belongs to, or null
	 */
	public CatalogChangeEvent(ListenableCatalog<?> source, CatalogItem affected, DataBasket db) {
		super(source);
		m_ciAffected = affected;
		m_dbBasket = db;
	}

	/**
	 * @return the catalog that changes
	 */
	public ListenableCatalog<?> getCatalog() {
		// The cast holds because the constructor only accepts a ListenableCatalog as source.
		return (ListenableCatalog<?>) getSource();
	}

	/**
	 * Returns the item concerned: during an edit through a basket, the copy being edited.
	 * 
	 * @return the item
	 */
	public CatalogItem getAffectedItem() {
		return m_ciAffected;
	}

	/**
	 * @return the basket the change belongs to, or null for a change made at once
	 */
	public DataBasket getBasket() {
		return m_dbBasket;
	}
}
