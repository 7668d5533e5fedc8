package org.torbelor.core.data.interfaces;

/**
 * Common supertype of everything a shop lists by name: catalog items, stock items and users. The
 * web views (<code>ViewTag&lt;T extends SpItem&gt;</code>) show lists of them.
 */
public interface SpItem {

	/**
	 * Returns the name of this item. Catalog items and stock items are found by it: the name of a
	 * catalog item is its key in the catalog, and the name of a stock item is the key of the catalog
	 * item it is an instance of.
	 * 
	 * @return the name, never null
	 */
	public String getName();
}
