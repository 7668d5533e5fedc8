package org.torbelor.core.data;

import org.torbelor.core.data.interfaces.CatalogItem;
import org.torbelor.util.SalespointIdentifier;

/**
 * The identifier of a catalog: its name, which also names the stored contents of the catalog, so a
 * catalog made with the same identifier after a restart finds them again.
 * 
 * @param <T> the type of the catalog's items
 */
public class CatalogIdentifier<T extends CatalogItem> extends SalespointIdentifier {

	private static final long serialVersionUID = 1L;

	/**
	 * @param name the name of the catalog
	 * @throws NullPointerException if the name is null
	 */
	public CatalogIdentifier(String name) {
		// The check runs inside the super call, so a null name fails before the identifier is
		// built.
		super(java.util.Objects.requireNonNull(name, "name"));
	}
}
