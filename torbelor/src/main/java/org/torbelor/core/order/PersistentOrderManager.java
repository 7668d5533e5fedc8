/*
 * Database store of orders under their identifier strings, with every operation inherited from
 * PersistentStore.
 */
package org.torbelor.core.order;

import org.torbelor.core.database.PersistentStore;

/**
 * Stores orders.
 */
public class PersistentOrderManager extends PersistentStore<PersistentOrder, OrderIdentifier> {

	public PersistentOrderManager() {
		super(PersistentOrder.class);
	}
}
