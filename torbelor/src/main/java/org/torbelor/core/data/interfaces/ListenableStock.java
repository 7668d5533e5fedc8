package org.torbelor.core.data.interfaces;

import org.torbelor.core.data.events.StockChangeListener;

/**
 * A stock that tells listeners about each step of an addition, removal or edit.
 */
public interface ListenableStock {

	/**
	 * Adds a listener; adding one that is already there has no effect.
	 * 
	 * @param l the listener
	 */
	public void addStockChangeListener(StockChangeListener l);

	/**
	 * Removes a listener.
	 * 
	 * @param l the listener
	 */
	public void removeStockChangeListener(StockChangeListener l);
}
