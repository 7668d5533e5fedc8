package org.torbelor.core.data.events;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import org.torbelor.core.data.interfaces.DataBasket;
import org.torbelor.core.data.interfaces.ListenableStock;
import org.torbelor.core.data.interfaces.StockItem;

/**
 * Tells a {@link StockChangeListener} about one step of a change of a stock: items of one key.
 */
public class StockChangeEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final String m_sKey;

	/**
	 * Kept apart from the list because a counting stock has no items; only this count tells how
	 * many changed.
	 */
	private final int m_nCount;

	/**
	 * Transient, like the basket: a deserialized event returns null for both, while key and count
	 * survive.
	 */
	private final transient List<StockItem> m_lItems;

	private final transient DataBasket m_dbBasket;

	/**
	 * @param source the stock that changes
	 * @param key the catalog key of the items concerned
	 * @param count how many items are concerned
	 * @param items the items concerned (empty for a counting stock)
	 * @param db the basket the change belongs to, or null
	 */
	public StockChangeEvent(ListenableStock source, String key, int count, List<? extends StockItem> items, DataBasket db) {
		super(source);
		m_sKey = key;
		m_nCount = count;
		// A view, not a copy: listeners can't change the list, but later changes to the caller's
		// list show through. A null list becomes an empty list.
		m_lItems = items == null ? Collections.<StockItem> emptyList() : Collections.<StockItem> unmodifiableList(items);
		m_dbBasket = db;
	}

	/**
	 * @return the stock that changes
	 */
	public ListenableStock getStock() {
		// The cast holds because the constructor only accepts a ListenableStock as source.
		return (ListenableStock) getSource();
	}

	/**
	 * @return the catalog key of the items concerned, which is the name of their catalog item
	 */
	public String getAffectedKey() {
		return m_sKey;
	}

	/**
	 * @return how many items are concerned
	 */
	public int countAffectedItems() {
		return m_nCount;
	}

	/**
	 * Returns the items concerned: those of a storing stock (during an edit through a basket, the
	 * copy being edited); a counting stock has no single items and gives an empty list.
	 * 
	 * @return an unmodifiable list
	 */
	public List<StockItem> getAffectedItems() {
		return m_lItems;
	}

	/**
	 * @return the basket the change belongs to, or null for a change made at once
	 */
	public DataBasket getBasket() {
		return m_dbBasket;
	}
}
