package org.torbelor.core.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.torbelor.core.data.events.StockChangeEvent;
import org.torbelor.core.data.events.StockChangeListener;
import org.torbelor.core.data.events.VetoException;
import org.torbelor.core.data.interfaces.Catalog;
import org.torbelor.core.data.interfaces.CatalogItem;
import org.torbelor.core.data.interfaces.DataBasket;
import org.torbelor.core.data.interfaces.ListenableStock;
import org.torbelor.core.data.interfaces.Stock;
import org.torbelor.core.data.interfaces.StockItem;

/**
 * Base of the stocks: the name, the catalog and the listeners.
 * <p>
 * Listeners are called in the thread making the change, in the order they were added, while the
 * data model is locked (one lock for all catalogs and stocks). A listener that vetoes a removal or
 * edit stops it; all listeners are then told (no-remove, no-edit) and the caller gets the
 * {@link VetoException}.
 * 
 * @param <SI> the type of the stock items
 * @param <CI> the type of the catalog items
 */
public abstract class StockImpl<SI extends StockItem, CI extends CatalogItem> implements Stock<SI, CI>, ListenableStock {

	private final transient String m_sName;

	private final transient Catalog<CI> m_cCatalog;

	/**
	 * Guarded by DataLock.LOCK. The fire methods loop over a copy, so a listener may add or remove
	 * listeners while it is being called.
	 */
	private final transient List<StockChangeListener> m_lListeners = new ArrayList<StockChangeListener>();

	/**
	 * @param name the name, which names the stored contents
	 * @param catalog the catalog whose entries the stock holds items of
	 * @throws NullPointerException if the name or the catalog is null
	 */
	protected StockImpl(String name, Catalog<CI> catalog) {
		m_sName = Objects.requireNonNull(name, "name");
		m_cCatalog = Objects.requireNonNull(catalog, "catalog");
	}

	@Override
	public String getName() {
		return m_sName;
	}

	/**
	 * Returns the catalog given to the constructor, whatever the basket.
	 */
	@Override
	public Catalog<CI> getCatalog(DataBasket db) {
		return m_cCatalog;
	}

	@Override
	public boolean contains(String key, DataBasket db) {
		// Counts only the items the basket sees, so an item hidden by another basket's pending
		// change is not contained.
		return countItems(key, db) > 0;
	}

	/**
	 * Checks that the catalog holds a key as the basket sees it.
	 * 
	 * @param key the key
	 * @param db the basket
	 * @throws IllegalArgumentException if it does not
	 */
	protected void checkKey(String key, DataBasket db) {
		// A null key fails here with a NullPointerException, before the catalog is asked.
		if (key == null) throw new NullPointerException("key");
		if (!m_cCatalog.contains(key, db))
			throw new IllegalArgumentException("Catalog " + m_cCatalog.getName() + " has no item named " + key);
	}

	// ///////////////////////////////////////////////////////
	// listeners
	// ///////////////////////////////////////////////////////

	@Override
	public void addStockChangeListener(StockChangeListener l) {
		synchronized (DataLock.LOCK) {
			// Null and duplicates are ignored, so a listener added twice is called once and a
			// single remove drops it.
			if (l != null && !m_lListeners.contains(l)) m_lListeners.add(l);
		}
	}

	@Override
	public void removeStockChangeListener(StockChangeListener l) {
		synchronized (DataLock.LOCK) {
			m_lListeners.remove(l);
		}
	}

	/**
	 * A call of one listener method.
	 */
	protected interface Call {
		void on(StockChangeListener l, StockChangeEvent e);
	}

	/**
	 * A call of a listener method that may veto.
	 */
	protected interface VetoCall {
		void on(StockChangeListener l, StockChangeEvent e) throws VetoException;
	}

	/**
	 * Calls every listener.
	 * 
	 * @param c the call, e.g. <code>StockChangeListener::addedStockItems</code>
	 * @param e the event
	 */
	protected void fire(Call c, StockChangeEvent e) {
		// Taken under the lock and then iterated, so a listener added during a call is first
		// called at the next event.
		List<StockChangeListener> ls;
		synchronized (DataLock.LOCK) {
			ls = new ArrayList<StockChangeListener>(m_lListeners);
		}
		for (StockChangeListener l : ls)
			c.on(l, e);
	}

	/**
	 * Asks every listener; after a veto tells every listener and rethrows it.
	 * 
	 * @param ask the question, e.g. <code>StockChangeListener::canRemoveStockItems</code>
	 * @param refused the call after a veto, e.g. <code>StockChangeListener::noRemoveStockItems</code>
	 * @param e the event
	 * @throws VetoException if a listener vetoes
	 */
	protected void fireVeto(VetoCall ask, Call refused, StockChangeEvent e) throws VetoException {
		List<StockChangeListener> ls;
		synchronized (DataLock.LOCK) {
			ls = new ArrayList<StockChangeListener>(m_lListeners);
		}
		try {
			for (StockChangeListener l : ls)
				ask.on(l, e);
		} catch (VetoException ve) {
			// The refusal goes to every listener, including those after the vetoing one that were
			// never asked, before the veto reaches the caller.
			fire(refused, e);
			throw ve;
		}
	}

	/**
	 * @return the name
	 */
	@Override
	public String toString() {
		return m_sName;
	}
}
