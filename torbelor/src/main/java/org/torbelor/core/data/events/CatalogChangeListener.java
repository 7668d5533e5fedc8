package org.torbelor.core.data.events;

import java.util.EventListener;

/**
 * Told about each step of the changes of a {@link org.torbelor.core.data.interfaces.ListenableCatalog}.
 * <p>
 * An addition fires {@link #addedCatalogItem}, then {@link #commitedAddCatalogItem} or
 * {@link #rolledbackAddCatalogItem} when its basket ends it. A removal first asks
 * {@link #canRemoveCatalogItem}; a veto fires {@link #noRemoveCatalogItem} and stops it, otherwise
 * {@link #removedCatalogItem} follows, then {@link #commitedRemoveCatalogItem} or
 * {@link #rolledbackRemoveCatalogItem}. An edit asks {@link #canEditCatalogItem}; a veto fires
 * {@link #noEditCatalogItem}, otherwise {@link #editingCatalogItem} follows, then
 * {@link #commitEditCatalogItem} or {@link #rollbackEditCatalogItem}. Without a basket an addition or
 * removal fires no commit event, and an edit fires its commit event at once.
 */
public interface CatalogChangeListener extends EventListener {

	/**
	 * An item was added, through the event's basket or at once.
	 * 
	 * @param e the event
	 */
	public void addedCatalogItem(CatalogChangeEvent e);

	/**
	 * The addition of an item was committed.
	 * 
	 * @param e the event
	 */
	public void commitedAddCatalogItem(CatalogChangeEvent e);

	/**
	 * The addition of an item was rolled back.
	 * 
	 * @param e the event
	 */
	public void rolledbackAddCatalogItem(CatalogChangeEvent e);

	/**
	 * An item is about to be removed.
	 * 
	 * @param e the event
	 * @throws VetoException to forbid the removal
	 */
	public void canRemoveCatalogItem(CatalogChangeEvent e) throws VetoException;

	/**
	 * A removal was forbidden by a listener.
	 * 
	 * @param e the event
	 */
	public void noRemoveCatalogItem(CatalogChangeEvent e);

	/**
	 * An item was removed, through the event's basket or at once.
	 * 
	 * @param e the event
	 */
	public void removedCatalogItem(CatalogChangeEvent e);

	/**
	 * The removal of an item was committed.
	 * 
	 * @param e the event
	 */
	public void commitedRemoveCatalogItem(CatalogChangeEvent e);

	/**
	 * The removal of an item was rolled back; the item is back.
	 * 
	 * @param e the event
	 */
	public void rolledbackRemoveCatalogItem(CatalogChangeEvent e);

	/**
	 * An item is about to be edited.
	 * 
	 * @param e the event
	 * @throws VetoException to forbid the edit
	 */
	public void canEditCatalogItem(CatalogChangeEvent e) throws VetoException;

	/**
	 * An edit was forbidden by a listener.
	 * 
	 * @param e the event
	 */
	public void noEditCatalogItem(CatalogChangeEvent e);

	/**
	 * An item is being edited; the affected item is the one that will change.
	 * 
	 * @param e the event
	 */
	public void editingCatalogItem(CatalogChangeEvent e);

	/**
	 * An edit was committed; the affected item is now the catalog's item.
	 * 
	 * @param e the event
	 */
	public void commitEditCatalogItem(CatalogChangeEvent e);

	/**
	 * An edit was rolled back; the original item is back.
	 * 
	 * @param e the event
	 */
	public void rollbackEditCatalogItem(CatalogChangeEvent e);
}
