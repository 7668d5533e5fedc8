package org.torbelor.core.data.interfaces;

import java.util.Iterator;

/**
 * A transaction of changes to catalogs and stocks. Each change made through a basket puts an entry
 * into it; {@link #commit()} makes the changes final for everybody, {@link #rollback()} undoes them.
 */
public interface DataBasket {

	/**
	 * Puts an entry into the basket; catalogs and stocks call this for each pending change. An entry
	 * that is there already is not put twice.
	 * 
	 * @param dbe the entry
	 */
	public void put(DataBasketEntry dbe);

	/**
	 * Iterates over the open entries (neither committed nor rolled back) that match a condition, in
	 * the order they were put.
	 * 
	 * @param dbc the condition, or null for all open entries
	 * @return an iterator over a copy; its remove() is not supported
	 */
	public Iterator<DataBasketEntry> iterator(DataBasketCondition dbc);

	/**
	 * Commits all open entries, in the order they were put.
	 */
	public void commit();

	/**
	 * Commits the open entries that match a condition, in the order they were put.
	 * 
	 * @param dbc the condition, or null for all
	 */
	public void commit(DataBasketCondition dbc);

	/**
	 * Rolls back all open entries, the last one put first.
	 */
	public void rollback();

	/**
	 * Rolls back the open entries that match a condition, the last one put first.
	 * 
	 * @param dbc the condition, or null for all
	 */
	public void rollback(DataBasketCondition dbc);
}
