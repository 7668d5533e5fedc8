package org.torbelor.web.movestrategies;

import org.torbelor.core.data.events.VetoException;
import org.torbelor.core.data.interfaces.CountingStock;
import org.torbelor.core.data.interfaces.DataBasket;
import org.torbelor.core.data.interfaces.StockItem;
import org.torbelor.core.data.interfaces.StoringStock;
import org.torbelor.core.exceptions.NotEnoughElementsException;
import org.torbelor.desktop.models.AbstractTableModel;
import org.torbelor.desktop.models.CountingStockTableModel;
import org.torbelor.desktop.models.StoringStockTableModel;

/**
 * Moves items from a storing stock into a counting stock through the data basket of the source
 * model: the storing stock gives up the row's item and, for a count above 1, further items of its
 * name, and the counting stock counts them. A commit of the basket makes the move final, a rollback
 * undoes it; without a basket it is final at once. Items the same basket added to the storing stock
 * are just taken back.
 */
class SSCSStrategy implements MoveStrategy {

	@Override
	public boolean canMove(AbstractTableModel from, AbstractTableModel to) {
		return from instanceof StoringStockTableModel && to instanceof CountingStockTableModel;
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void move(AbstractTableModel from, AbstractTableModel to, Object record, int count) {
		StockItem item = (StockItem) record;
		String key = item.getName();
		StoringStock source = ((StoringStockTableModel) from).getStock();
		CountingStock<?, ?> destination = ((CountingStockTableModel) to).getStock();
		DataBasket db = ((StoringStockTableModel) from).getDataBasket();
		// Counted through the same basket the removals use. The check comes before anything is
		// removed, so a short stock fails unchanged.
		int available = source.countItems(key, db);
		if (available < count) {
			throw new NotEnoughElementsException("Stock " + source.getName() + " holds " + available + " item(s) named '" + key
					+ "', not " + count);
		}
		// count must be at least 1, because items[0] is always written.
		StockItem[] items = new StockItem[count];
		try {
			// The selected item leaves first; further items are taken by name only.
			items[0] = source.remove(item, db);
			if (items[0] == null) {
				throw new NotEnoughElementsException("Stock " + source.getName() + " no longer holds the selected item named '"
						+ key + "'");
			}
			for (int i = 1; i < count; i++) {
				items[i] = source.remove(key, db);
			}
			// The destination is only counted up after every removal succeeded, and by the full
			// count.
			destination.add(key, count, db);
		} catch (RuntimeException | VetoException e) {
			// The destination refused the items, or a listener the removal: they go back.
			for (StockItem removed : items) {
				// Slots stay null when the failure came before they were filled.
				if (removed != null) {
					source.add(removed, db);
				}
			}
			// Runtime exceptions leave unchanged; a checked veto is wrapped.
			throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e.getMessage(), e);
		}
	}
}
