package org.torbelor.core.data.interfaces;

import java.util.Iterator;

import org.torbelor.core.data.events.VetoException;

/**
 * A stock that holds single items, each its own object.
 * 
 * @param <SI> the type of the stock items
 * @param <CI> the type of the catalog items
 */
public interface StoringStock<SI extends StockItem, CI extends CatalogItem> extends Stock<SI, CI> {

	/**
	 * Adds an item. An item which the same basket removed from this stock before is put back.
	 * 
	 * @param item the item, whose name the catalog must hold as seen through the basket
	 * @param db the basket, or null to add it at once
	 * @throws IllegalArgumentException if the stock holds the item already or the catalog has no
	 *             such key
	 */
	public void add(SI item, DataBasket db);

	/**
	 * Removes an item. An item which the same basket added before is just taken back.
	 * 
	 * @param item the item
	 * @param db the basket, or null to remove it at once
	 * @return the item, or null if the basket does not see it in this stock
	 * @throws VetoException if a listener forbids the removal; nothing is changed then
	 */
	public SI remove(SI item, DataBasket db) throws VetoException;

	/**
	 * Removes the first item of a key, as the basket sees the items.
	 * 
	 * @param key the catalog key
	 * @param db the basket, or null to remove it at once
	 * @return the removed item, or null if the basket sees none of that key
	 * @throws VetoException if a listener forbids the removal; nothing is changed then
	 */
	public SI remove(String key, DataBasket db) throws VetoException;

	/**
	 * Returns the first item of a key, as the basket sees the items. For editing, the rules of
	 * {@link Catalog#get(String, DataBasket, boolean)} apply.
	 * 
	 * @param key the catalog key
	 * @param db the basket, or null
	 * @param forEdit whether the item is to be edited
	 * @return the item, or null if the basket sees none of that key
	 * @throws VetoException if the item is to be edited and a listener forbids that
	 */
	public SI get(String key, DataBasket db, boolean forEdit) throws VetoException;

	/**
	 * Iterates over the items the basket sees, in the order they were added. For editing, each item
	 * is taken for editing when the iterator returns it, and items whose edit a listener forbids are
	 * skipped.
	 * 
	 * @param db the basket, or null
	 * @param forEdit whether the items are to be edited
	 * @return an iterator over a copy; its remove() is not supported
	 */
	public Iterator<SI> iterator(DataBasket db, boolean forEdit);
}
