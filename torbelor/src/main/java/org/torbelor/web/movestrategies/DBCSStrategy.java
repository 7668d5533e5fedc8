package org.torbelor.web.movestrategies;

import java.util.Map;

import org.torbelor.core.data.events.VetoException;
import org.torbelor.core.data.interfaces.CountingStock;
import org.torbelor.core.data.interfaces.DataBasket;
import org.torbelor.core.data.interfaces.DataBasketEntry;
import org.torbelor.desktop.models.AbstractTableModel;
import org.torbelor.desktop.models.CountingStockTableModel;
import org.torbelor.web.html.DataBasketTableModel;

/**
 * Moves items out of a data basket back into counting stocks: {@link DBMoveStrategyHelper} picks
 * the basket's stock item entries of the row's item that hold the number asked for, and each
 * entry's stock takes its share back through the basket, so the entries shrink or leave the basket.
 * Items that were taken out of a stock return to it; items that were to be added to a stock are not
 * added.
 */
class DBCSStrategy implements MoveStrategy {

	@Override
	public boolean canMove(AbstractTableModel from, AbstractTableModel to) {
		return from instanceof DataBasketTableModel && to instanceof CountingStockTableModel;
	}

	@Override
	public void move(AbstractTableModel from, AbstractTableModel to, Object record, int count) {
		// The record's secondary key is the item name, used to select entries and as the key for
		// the stock calls.
		String key = ((DataBasketEntry) record).getSecondaryKey();
		DataBasket db = ((DataBasketTableModel) from).getDataBasket();
		Map<DataBasketEntry, Integer> entries = DBMoveStrategyHelper.getDeletableDBEs(key, db, count,
				DBMoveStrategyHelper.STOCKITEM);
		for (Map.Entry<DataBasketEntry, Integer> e : entries.entrySet()) {
			DataBasketEntry dbe = e.getKey();
			// An entry out of a counting stock gives its items back to it. An entry into one has
			// its items removed again. Both go through the same basket.
			if (dbe.getSource() instanceof CountingStock) {
				((CountingStock<?, ?>) dbe.getSource()).add(key, e.getValue(), db);
			} else if (dbe.getDestination() instanceof CountingStock) {
				try {
					((CountingStock<?, ?>) dbe.getDestination()).remove(key, e.getValue(), db);
				} catch (VetoException ex) {
					// move declares no checked exceptions, so a veto leaves as
					// IllegalStateException.
					throw new IllegalStateException(ex.getMessage(), ex);
				}
			}
		}
	}
}
