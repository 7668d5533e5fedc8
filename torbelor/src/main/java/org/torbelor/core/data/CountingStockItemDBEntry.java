package org.torbelor.core.data;

import org.torbelor.core.data.events.VetoException;
import org.torbelor.core.data.interfaces.CatalogItem;
import org.torbelor.core.data.interfaces.DataBasket;

/**
 * The data basket entry of items of one key added to (destination) or removed from (source) a
 * {@link CountingStockImpl}. Its main key is {@link #STOCK_ITEM_MAIN_KEY}, its secondary key the
 * catalog key, its value the {@link Integer} number of items. The number drops when the stock takes
 * items back (the same basket removes what it added, or adds what it removed); at 0 the entry is
 * handled.
 */
public class CountingStockItemDBEntry extends DataBasketEntryImpl {

	private final CountingStockImpl<?, ?> m_sStock;

	private int m_nCount;

	CountingStockItemDBEntry(DataBasket db, CountingStockImpl<?, ?> stock, Kind kind, String key, int count) {
		// As for catalog entries, the null side encodes the kind read back by getKind().
		super(db, STOCK_ITEM_MAIN_KEY, key, kind == Kind.ADD ? null : stock, kind == Kind.REMOVE ? null : stock);
		m_sStock = stock;
		m_nCount = count;
	}

	/**
	 * @return the number of items
	 */
	@Override
	public synchronized Integer getValue() {
		// The count is synchronized because the stock lowers or raises it while a basket or
		// condition may read the value.
		return m_nCount;
	}

	synchronized int getCount() {
		return m_nCount;
	}

	synchronized void setCount(int count) {
		m_nCount = count;
	}

	/**
	 * @return the stock the items are added to or removed from
	 */
	public CountingStockImpl<?, ?> getStock() {
		return m_sStock;
	}

	/**
	 * Returns the catalog item of an entry's key, as the entry's basket sees the stock's catalog.
	 * 
	 * @param dbe the entry
	 * @return the catalog item, or null if there is none (or no entry)
	 */
	public static CatalogItem DBEtoCatalogItem(CountingStockItemDBEntry dbe) {
		if (dbe == null) return null;
		try {
			// The catalog is taken as the entry's basket sees it, so an item that this basket
			// added but has not committed is found too.
			return dbe.m_sStock.getCatalog(dbe.getBasket()).get(dbe.getSecondaryKey(), dbe.getBasket(), false);
		} catch (VetoException e) {
			// not thrown when not editing
			return null;
		}
	}

	@Override
	protected void doCommit() {
		m_sStock.commitEntry(this);
	}

	@Override
	protected void doRollback() {
		m_sStock.rollbackEntry(this);
	}
}
