/*
 * JPA entity for an order: a new identifier, the ordering user's id as text and the creation time,
 * all set by the constructor and never changed.
 */
package org.torbelor.core.order;

import javax.persistence.Entity;
import javax.persistence.Id;

import org.joda.time.DateTime;
import org.torbelor.core.shop.Shop;
import org.torbelor.core.user.UserIdentifier;

/**
 * An order of a user, stored in the shop's database.
 */
@Entity
public class PersistentOrder {

	@Id
	private String id;

	private String userId;

	private DateTime dateCreated;

	protected PersistentOrder() {
	}

	public PersistentOrder(UserIdentifier userIdentifier) {
		this.id = new OrderIdentifier().toString();
		this.userId = userIdentifier.toString();
		// The creation time comes from the shop's clock; DateTimeConverter stores it as a
		// timestamp.
		this.dateCreated = Shop.INSTANCE.getTime().getDateTime();
	}

	public OrderIdentifier getIdentifier() {
		return new OrderIdentifier(id);
	}

	public DateTime getDateCreated() {
		return dateCreated;
	}
}
