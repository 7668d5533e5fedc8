package org.torbelor.core.data;

import org.torbelor.core.data.interfaces.CatalogItem;
import org.torbelor.core.data.interfaces.StockItem;
import org.torbelor.util.SalespointIdentifier;

/**
 * The identifier of a stock: its name, which also names the stored contents of the stock, so a
 * stock made with the same identifier after a restart finds them again.
 * 
 * @param <SI> the type of the stock's items
 * @param <CI> the type of the catalog's items
 */
public class StockIdentifier<SI extends StockItem, CI extends CatalogItem> extends SalespointIdentifier {

	private static final long serialVersionUID = 1L;

	/**
	 * @param name the name of the stock
	 * @throws NullPointerException if the name is null
	 */
	public StockIdentifier(String name) {
		// The null check runs inside the super call, so a null name fails before the superclass
		// constructor receives it.
		super(java.util.Objects.requireNonNull(name, "name"));
	}
}
