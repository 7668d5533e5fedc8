package org.torbelor.core.data.interfaces;

import java.util.Set;

import org.torbelor.core.data.events.VetoException;

/**
 * A catalog: the items a shop offers, each under its name as key.
 * <p>
 * Every method takes a {@link DataBasket}, the transaction the call belongs to. A change made
 * through a basket is seen at once through that basket, by everybody else after the basket is
 * committed, and undone when it is rolled back. A removal reserves the item: from the call on it is
 * seen by nobody, and it comes back if the basket is rolled back. An item being edited through a
 * basket is hidden from all other baskets until the edit is committed or rolled back. A null basket
 * makes the change at once for everybody.
 * 
 * @param <T> the type of the items
 */
public interface Catalog<T extends CatalogItem> {

	/**
	 * Returns the name of this catalog, which also names its stored contents.
	 * 
	 * @return the name
	 */
	public String getName();

	/**
	 * Adds an item under its name.
	 * 
	 * @param item the item
	 * @param db the basket the addition belongs to, or null to add it at once
	 * @throws IllegalArgumentException if the catalog already holds an item of that name
	 * @throws IllegalStateException if another basket has a pending change of that name
	 */
	public void add(T item, DataBasket db);

	/**
	 * Removes the item of the given name, as seen through the basket.
	 * 
	 * @param key the name of the item
	 * @param db the basket the removal belongs to, or null to remove it at once
	 * @return the removed item, or null if the basket sees no item of that name
	 * @throws VetoException if a listener forbids the removal; nothing is changed then
	 */
	public T remove(String key, DataBasket db) throws VetoException;

	/**
	 * Returns the item of the given name, as seen through the basket. For editing, the item
	 * returned may be changed: through a basket it is a copy that replaces the original when the
	 * basket is committed (an item the basket added, or a copy it is editing already, is returned as
	 * it is); without a basket it is the original, and each change is stored at once.
	 * 
	 * @param key the name of the item
	 * @param db the basket, or null
	 * @param forEdit whether the item is to be edited
	 * @return the item, or null if the basket sees no item of that name
	 * @throws VetoException if the item is to be edited and a listener forbids that
	 */
	public T get(String key, DataBasket db, boolean forEdit) throws VetoException;

	/**
	 * Tells whether the basket sees an item of the given name.
	 * 
	 * @param key the name
	 * @param db the basket, or null
	 * @return true if {@link #get(String, DataBasket, boolean)} would find it
	 */
	public boolean contains(String key, DataBasket db);

	/**
	 * Returns the names of the items the basket sees.
	 * 
	 * @param db the basket, or null
	 * @return a copy, which later changes of the catalog do not affect
	 */
	public Set<String> keySet(DataBasket db);

	/**
	 * Returns the number of items the basket sees.
	 * 
	 * @param db the basket, or null
	 * @return the number of items
	 */
	public int size(DataBasket db);
}
