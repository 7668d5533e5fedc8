package org.torbelor.web.movestrategies;

import org.torbelor.core.data.events.VetoException;
import org.torbelor.core.data.interfaces.CountingStock;
import org.torbelor.core.data.interfaces.DataBasket;
import org.torbelor.desktop.models.AbstractTableModel;
import org.torbelor.desktop.models.CountingStockTableModel;

/**
 * Moves items from one counting stock to another through the data basket of the source model: the
 * source stock gives up the items and the destination stock gets them, both in that basket, so a
 * commit of the basket makes the move final and a rollback undoes it. Without a basket the move is
 * final at once. Moving items back through the same basket takes the pending move back.
 */
class CSCSStrategy implements MoveStrategy {

	@Override
	public boolean canMove(AbstractTableModel from, AbstractTableModel to) {
		return from instanceof CountingStockTableModel && to instanceof CountingStockTableModel;
	}

	@Override
	public void move(AbstractTableModel from, AbstractTableModel to, Object record, int count) {
		// The record must be a CountingStockTableModel.Record, or this cast fails. Items are found
		// by their descriptor's name.
		String key = ((CountingStockTableModel.Record) record).getDescriptor().getName();
		CountingStock<?, ?> source = ((CountingStockTableModel) from).getStock();
		CountingStock<?, ?> destination = ((CountingStockTableModel) to).getStock();
		DataBasket db = ((CountingStockTableModel) from).getDataBasket();
		try {
			// When this is vetoed nothing has moved yet, so the veto is only rethrown unchecked.
			source.remove(key, count, db);
		} catch (VetoException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		try {
			destination.add(key, count, db);
		} catch (RuntimeException e) {
			// The destination refused the items (e.g. its catalog lacks them): they go back.
			source.add(key, count, db);
			// The original failure is rethrown after the items have been given back.
			throw e;
		}
	}
}
