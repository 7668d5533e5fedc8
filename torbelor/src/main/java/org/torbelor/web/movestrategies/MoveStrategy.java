package org.torbelor.web.movestrategies;

import org.torbelor.desktop.models.AbstractTableModel;

/**
 * Moves items between the table models of the two views of a
 * {@link org.torbelor.web.html.DoubleView}, on the stocks and the data basket behind them.
 */
public interface MoveStrategy {

	/**
	 * @param from
	 *            the model the items are taken from
	 * @param to
	 *            the model they are moved to
	 * @return whether this strategy moves between models like these
	 */
	boolean canMove(AbstractTableModel from, AbstractTableModel to);

	/**
	 * Moves items of one row.
	 * 
	 * @param from
	 *            the model the items are taken from
	 * @param to
	 *            the model they are moved to
	 * @param record
	 *            the record of the row of {@code from} whose items are moved
	 * @param count
	 *            how many items are moved
	 * @throws org.torbelor.core.exceptions.NotEnoughElementsException
	 *             if there are fewer items
	 * @throws IllegalStateException
	 *             if the move is refused
	 */
	void move(AbstractTableModel from, AbstractTableModel to, Object record, int count);
}
