package org.torbelor.core.data;

import org.torbelor.core.data.interfaces.DataBasket;
import org.torbelor.core.data.interfaces.Stock;
import org.torbelor.core.data.interfaces.StockItem;

/**
 * The data basket entry of one item added to (destination), removed from (source) or edited in
 * (both) a {@link StoringStockImpl}. Its main key is {@link #STOCK_ITEM_MAIN_KEY}, its secondary key
 * the item's name, its value the {@link StockItem}: the added or removed one, or for an edit the
 * copy being edited.
 */
public class StoringStockItemDBEntry extends DataBasketEntryImpl {

	private final StoringStockImpl<?, ?> m_sStock;

	private final StockItem m_siItem;

	private final StockItem m_siOriginal;

	/**
	 * For an addition: the stock the item was in before, restored on rollback.
	 */
	private final Stock<?, ?> m_sFormerStock;

	StoringStockItemDBEntry(DataBasket db, StoringStockImpl<?, ?> stock, Kind kind, StockItem item, StockItem original,
			Stock<?, ?> formerStock) {
		// An addition gets no source stock and a removal no destination; every other kind, an
		// edit, has this stock as both.
		super(db, STOCK_ITEM_MAIN_KEY, item.getName(), kind == Kind.ADD ? null : stock, kind == Kind.REMOVE ? null : stock);
		m_sStock = stock;
		m_siItem = item;
		m_siOriginal = original;
		m_sFormerStock = formerStock;
	}

	/**
	 * @return the item added or removed, or the copy being edited
	 */
	@Override
	public StockItem getValue() {
		return m_siItem;
	}

	/**
	 * @return for an edit the stock's item being edited, otherwise the same as {@link #getValue()}
	 */
	public StockItem getOriginal() {
		// Only an edit passes an original, so for the other kinds the item itself is returned.
		return m_siOriginal == null ? m_siItem : m_siOriginal;
	}

	Stock<?, ?> getFormerStock() {
		return m_sFormerStock;
	}

	/**
	 * @return the stock the item is added to, removed from or edited in
	 */
	public StoringStockImpl<?, ?> getStock() {
		return m_sStock;
	}

	@Override
	protected void doCommit() {
		// Commit and rollback are both left to the stock, which receives this entry and so its
		// items and former stock.
		m_sStock.commitEntry(this);
	}

	@Override
	protected void doRollback() {
		m_sStock.rollbackEntry(this);
	}
}
