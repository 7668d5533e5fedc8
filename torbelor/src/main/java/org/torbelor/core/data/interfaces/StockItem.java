package org.torbelor.core.data.interfaces;

/**
 * A single item held by a stock, an instance of a catalog item: its name is the key of that catalog
 * item.
 */
public interface StockItem extends SpItem {

	/**
	 * Returns the catalog item this item is an instance of: the item of the same name in the
	 * catalog of the stock that holds this item (or that it is being added to).
	 * 
	 * @param db the basket through which the catalog is seen, or null
	 * @return the catalog item, or null if the item is in no stock or the catalog has no such item
	 */
	public CatalogItem getAssociatedItem(DataBasket db);
}
