package org.torbelor.web.movestrategies;

import org.torbelor.core.data.events.VetoException;
import org.torbelor.desktop.models.AbstractTableModel;
import org.torbelor.desktop.models.CountingStockTableModel;
import org.torbelor.web.html.DataBasketTableModel;

/**
 * Moves items from a counting stock into a data basket: the stock gives them up through the basket
 * of the destination model, where they wait as an entry until the basket is committed (they leave
 * the stock for good) or rolled back (they return).
 */
class CSDBStrategy implements MoveStrategy {

	@Override
	public boolean canMove(AbstractTableModel from, AbstractTableModel to) {
		return from instanceof CountingStockTableModel && to instanceof DataBasketTableModel;
	}

	@Override
	public void move(AbstractTableModel from, AbstractTableModel to, Object record, int count) {
		// The basket of the source model is not used here. The destination's basket holds the
		// pending removal.
		try {
			((CountingStockTableModel) from).getStock().remove(((CountingStockTableModel.Record) record).getDescriptor().getName(), count,
					((DataBasketTableModel) to).getDataBasket());
		} catch (VetoException e) {
			// VetoException is checked and move() declares none, so it is wrapped and its cause is
			// kept.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
