/*
 * JPA entity for a product: an identifier string made at construction, plus name, price, metric
 * and a set of category names kept in a separate collection table. Name, price and categories can
 * change afterwards; metric and identifier have no setters. Equality and hash code use only the
 * identifier, so a renamed or repriced product still matches its stored copy in sets and maps.
 */
package org.torbelor.core.product;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.Id;

import org.torbelor.core.money.Money;
import org.torbelor.core.quantity.Metric;

/**
 * A product with a name, a price, the metric it is counted in and categories, stored in the
 * shop's database. Products with the same identifier are equal.
 */
@Entity
public class PersistentProduct {

	@Id
	private String id;

	private String name;

	/**
	 * Stored through MoneyConverter as two-decimal text.
	 */
	private Money price;

	private Metric metric;

	/**
	 * A set, so duplicates are dropped: addCategory returns false for a category already present,
	 * removeCategory false for one that is absent.
	 */
	@ElementCollection
	private Set<String> categories = new HashSet<String>();

	protected PersistentProduct() {
	}

	public PersistentProduct(String name, Money price, Metric metric) {
		this.id = new ProductIdentifier().toString();
		this.name = name;
		this.price = price;
		this.metric = metric;
	}

	public ProductIdentifier getIdentifier() {
		return new ProductIdentifier(id);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Money getPrice() {
		return price;
	}

	public void setPrice(Money price) {
		this.price = price;
	}

	public boolean addCategory(String category) {
		return categories.add(category);
	}

	public boolean removeCategory(String category) {
		return categories.remove(category);
	}

	/**
	 * A read-only view; it still reflects later adds and removes.
	 */
	public Iterable<String> getCategories() {
		return Collections.unmodifiableSet(categories);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof PersistentProduct && id.equals(((PersistentProduct) other).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
