package org.torbelor.core.catalog;

import org.torbelor.core.database.PersistentStore;
import org.torbelor.core.product.PersistentProduct;
import org.torbelor.core.product.ProductIdentifier;

/**
 * Stores the products a shop offers.
 */
public class PersistentCatalog extends PersistentStore<PersistentProduct, ProductIdentifier> {

	public PersistentCatalog() {
		super(PersistentProduct.class);
	}

	/**
	 * The products of the given type with the given name.
	 */
	public <T extends PersistentProduct> Iterable<T> findByName(Class<T> type, String name) {
		// "name" is the stored field searched. Renaming the product's name field means changing
		// this string.
		return findBy(type, "name", name);
	}
}
