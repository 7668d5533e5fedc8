/*
 * Identifier for inventory items; the no-argument form makes a new id, the string form rebuilds
 * one from stored text.
 */
package org.torbelor.core.inventory;

import org.torbelor.util.SalespointIdentifier;

/**
 * Identifies an inventory item.
 */
public class InventoryItemIdentifier extends SalespointIdentifier {

	private static final long serialVersionUID = 1L;

	public InventoryItemIdentifier() {
	}

	public InventoryItemIdentifier(String id) {
		super(id);
	}
}
