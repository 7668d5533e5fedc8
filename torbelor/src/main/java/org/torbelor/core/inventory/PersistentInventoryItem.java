/*
 * JPA entity pairing one product with its quantity in an inventory. A new identifier string is
 * made at construction. Increases and decreases assign the result of the quantity arithmetic back
 * to the field, and changes are written when the item goes through a store's update.
 */
package org.torbelor.core.inventory;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToOne;

import org.torbelor.core.product.PersistentProduct;
import org.torbelor.core.quantity.Quantity;

/**
 * The quantity of a product in an inventory. Storing or updating the item stores or updates its
 * product too.
 */
@Entity
public class PersistentInventoryItem {

	@Id
	private String id;

	/**
	 * Persist and merge cascade, so adding or updating the item also writes its product; removal
	 * is not cascaded.
	 */
	@OneToOne(cascade = { CascadeType.PERSIST, CascadeType.MERGE })
	private PersistentProduct product;

	private Quantity quantity;

	/**
	 * Used by JPA when loading; every field stays null until it is filled.
	 */
	protected PersistentInventoryItem() {
	}

	public PersistentInventoryItem(PersistentProduct product, Quantity quantity) {
		this.id = new InventoryItemIdentifier().toString();
		this.product = product;
		this.quantity = quantity;
	}

	public InventoryItemIdentifier getIdentifier() {
		return new InventoryItemIdentifier(id);
	}

	public PersistentProduct getProduct() {
		return product;
	}

	public Quantity getQuantity() {
		return quantity;
	}

	public void increaseQuantiy(Quantity amount) {
		quantity = quantity.add(amount);
	}

	public void decreaseQuantity(Quantity amount) {
		quantity = quantity.subtract(amount);
	}
}
