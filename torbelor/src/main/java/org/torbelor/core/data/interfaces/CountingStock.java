package org.torbelor.core.data.interfaces;

import org.torbelor.core.data.events.VetoException;

/**
 * A stock that only counts its items per catalog key: the items of one key cannot be told apart.
 * 
 * @param <SI> the type of the stock items
 * @param <CI> the type of the catalog items
 */
public interface CountingStock<SI extends StockItem, CI extends CatalogItem> extends Stock<SI, CI> {

	/**
	 * Adds items of a key. Items of that key which the same basket removed from this stock before
	 * are put back first.
	 * 
	 * @param key the catalog key, which the catalog must hold as seen through the basket
	 * @param count how many, at least 0
	 * @param db the basket, or null to add them at once
	 * @throws IllegalArgumentException if the count is negative or the catalog has no such key
	 */
	public void add(String key, int count, DataBasket db);

	/**
	 * Removes items of a key. Items of that key which the same basket added to this stock before are
	 * taken first.
	 * 
	 * @param key the catalog key
	 * @param count how many, at least 0
	 * @param db the basket, or null to remove them at once
	 * @throws VetoException if a listener forbids the removal; nothing is changed then
	 * @throws org.torbelor.core.exceptions.NotEnoughElementsException if the basket sees fewer items
	 *             of that key
	 * @throws IllegalArgumentException if the count is negative
	 */
	public void remove(String key, int count, DataBasket db) throws VetoException;
}
