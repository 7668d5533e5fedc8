/*
 * Identifier for orders; the string constructor rebuilds one from the id stored in a
 * PersistentOrder.
 */
package org.torbelor.core.order;

import org.torbelor.util.SalespointIdentifier;

/**
 * Identifies a order.
 */
public class OrderIdentifier extends SalespointIdentifier {

	/**
	 * Required because SalespointIdentifier is serializable.
	 */
	private static final long serialVersionUID = 1L;

	public OrderIdentifier() {
	}

	public OrderIdentifier(String id) {
		super(id);
	}
}
