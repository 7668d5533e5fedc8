package org.torbelor.core.data.events;

import java.util.EventListener;

/**
 * Told about each step of the changes of a {@link org.torbelor.core.data.interfaces.ListenableStock},
 * in the order {@link CatalogChangeListener} describes for catalogs: added, then commit or rollback;
 * can-remove (a veto fires no-remove), removed, then commit or rollback; can-edit (a veto fires
 * no-edit), editing, then commit or rollback. Without a basket an addition or removal fires no
 * commit event, and an edit fires its commit event at once. Counting stocks have no single items
 * and fire no edit events.
 */
public interface StockChangeListener extends EventListener {

	/**
	 * Items were added, through the event's basket or at once.
	 * 
	 * @param e the event
	 */
	public void addedStockItems(StockChangeEvent e);

	/**
	 * The addition of items was committed.
	 * 
	 * @param e the event
	 */
	public void commitAddStockItems(StockChangeEvent e);

	/**
	 * The addition of items was rolled back.
	 * 
	 * @param e the event
	 */
	public void rollbackAddStockItems(StockChangeEvent e);

	/**
	 * Items are about to be removed.
	 * 
	 * @param e the event
	 * @throws VetoException to forbid the removal
	 */
	public void canRemoveStockItems(StockChangeEvent e) throws VetoException;

	/**
	 * A removal was forbidden by a listener.
	 * 
	 * @param e the event
	 */
	public void noRemoveStockItems(StockChangeEvent e);

	/**
	 * Items were removed, through the event's basket or at once.
	 * 
	 * @param e the event
	 */
	public void removedStockItems(StockChangeEvent e);

	/**
	 * The removal of items was committed.
	 * 
	 * @param e the event
	 */
	public void commitRemoveStockItems(StockChangeEvent e);

	/**
	 * The removal of items was rolled back; the items are back.
	 * 
	 * @param e the event
	 */
	public void rollbackRemoveStockItems(StockChangeEvent e);

	/**
	 * An item is about to be edited.
	 * 
	 * @param e the event
	 * @throws VetoException to forbid the edit
	 */
	public void canEditStockItems(StockChangeEvent e) throws VetoException;

	/**
	 * An edit was forbidden by a listener.
	 * 
	 * @param e the event
	 */
	public void noEditStockItems(StockChangeEvent e);

	/**
	 * An item is being edited; the affected item is the one that will change.
	 * 
	 * @param e the event
	 */
	public void editingStockItems(StockChangeEvent e);

	/**
	 * An edit was committed.
	 * 
	 * @param e the event
	 */
	public void commitEditStockItems(StockChangeEvent e);

	/**
	 * An edit was rolled back; the original item is back.
	 * 
	 * @param e the event
	 */
	public void rollbackEditStockItems(StockChangeEvent e);
}
