package org.torbelor.core.data.interfaces;

/**
 * One pending change in a {@link DataBasket}: items that leave their source, enter their
 * destination, or (source and destination the same) are being edited there.
 * <p>
 * The main key tells the kind of item, the secondary key is the item's name (its catalog key):
 * <ul>
 * <li>{@link #CATALOG_ITEM_MAIN_KEY}: an item of a catalog; the value is the catalog item (for an
 * edit, the edited copy).</li>
 * <li>{@link #STOCK_ITEM_MAIN_KEY}: items of a stock; the value is an {@link Integer} count for a
 * counting stock and the {@link StockItem} for a storing stock (for an edit, the edited copy).</li>
 * </ul>
 */
public interface DataBasketEntry {

	/**
	 * Main key of entries for catalog items.
	 */
	public static final String CATALOG_ITEM_MAIN_KEY = "__MAINKEY:_CATALOGITEM_IMPL";

	/**
	 * Main key of entries for stock items.
	 */
	public static final String STOCK_ITEM_MAIN_KEY = "__MAINKEY:_STOCKITEM_IMPL";

	/**
	 * @return the kind of item, {@link #CATALOG_ITEM_MAIN_KEY} or {@link #STOCK_ITEM_MAIN_KEY}
	 */
	public String getMainKey();

	/**
	 * @return the name (catalog key) of the item
	 */
	public String getSecondaryKey();

	/**
	 * @return the catalog or stock the item leaves, or null for an addition
	 */
	public Object getSource();

	/**
	 * @return the catalog or stock the item enters, or null for a removal
	 */
	public Object getDestination();

	/**
	 * @return the item or count concerned, see the class comment
	 */
	public Object getValue();

	/**
	 * @return true once the entry has been committed, rolled back or taken back by its catalog or
	 *         stock
	 */
	public boolean isHandled();

	/**
	 * Makes the change final; does nothing if the entry is handled already.
	 */
	public void commit();

	/**
	 * Undoes the change; does nothing if the entry is handled already.
	 */
	public void rollback();
}
