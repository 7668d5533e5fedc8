package org.torbelor.core.data.interfaces;

import java.util.Set;

/**
 * A stock: the items a shop holds of the entries of a catalog, by catalog key.
 * <p>
 * Changes follow the rules of {@link Catalog}: through a basket an addition is seen at once through
 * that basket and by everybody after the commit; a removal reserves the items, so nobody sees them
 * any more, and a rollback brings them back; a null basket makes the change at once for everybody.
 * 
 * @param <SI> the type of the stock items
 * @param <CI> the type of the catalog items
 */
public interface Stock<SI extends StockItem, CI extends CatalogItem> {

	/**
	 * Returns the name of this stock, which also names its stored contents.
	 * 
	 * @return the name
	 */
	public String getName();

	/**
	 * Returns the catalog whose entries this stock holds items of.
	 * 
	 * @param db the basket through which the catalog is to be used, or null
	 * @return the catalog
	 */
	public Catalog<CI> getCatalog(DataBasket db);

	/**
	 * Returns how many items of the given key the basket sees.
	 * 
	 * @param key the catalog key
	 * @param db the basket, or null
	 * @return the number, 0 for an unknown key
	 */
	public int countItems(String key, DataBasket db);

	/**
	 * Tells whether the basket sees at least one item of the given key.
	 * 
	 * @param key the catalog key
	 * @param db the basket, or null
	 * @return true if {@link #countItems(String, DataBasket)} is above 0
	 */
	public boolean contains(String key, DataBasket db);

	/**
	 * Returns the keys of which the basket sees at least one item.
	 * 
	 * @param db the basket, or null
	 * @return a copy, which later changes of the stock do not affect
	 */
	public Set<String> keySet(DataBasket db);

	/**
	 * Returns the number of items the basket sees, over all keys.
	 * 
	 * @param db the basket, or null
	 * @return the number of items
	 */
	public int size(DataBasket db);
}
