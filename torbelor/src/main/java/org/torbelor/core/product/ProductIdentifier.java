/*
 * A SalespointIdentifier subtype for products; the String constructor passes its id to the
 * superclass.
 */
package org.torbelor.core.product;

import org.torbelor.util.SalespointIdentifier;

/**
 * Identifies a product.
 */
public class ProductIdentifier extends SalespointIdentifier {

	private static final long serialVersionUID = 1L;

	public ProductIdentifier() {
	}

	public ProductIdentifier(String id) {
		super(id);
	}
}
