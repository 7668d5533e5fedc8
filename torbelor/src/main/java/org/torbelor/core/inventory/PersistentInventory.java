/*
 * Database store of inventory items under their identifier strings; every operation comes from
 * PersistentStore.
 */
package org.torbelor.core.inventory;

import org.torbelor.core.database.PersistentStore;

/**
 * Stores inventory items.
 */
public class PersistentInventory extends PersistentStore<PersistentInventoryItem, InventoryItemIdentifier> {

	public PersistentInventory() {
		super(PersistentInventoryItem.class);
	}
}
