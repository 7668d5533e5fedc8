package org.torbelor.web.movestrategies;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.torbelor.core.data.DataBasketConditionImpl;
import org.torbelor.core.data.interfaces.DataBasket;
import org.torbelor.core.data.interfaces.DataBasketEntry;
import org.torbelor.core.exceptions.NotEnoughElementsException;

/**
 * This class contains useful methods that are commonly used by moving strategy classes 
 */
abstract class DBMoveStrategyHelper {
	public static final String CATALOGITEM = DataBasketEntry.CATALOG_ITEM_MAIN_KEY;
	public static final String STOCKITEM = DataBasketEntry.STOCK_ITEM_MAIN_KEY;

	/** 
	 * Returns a map that contains the entries that fulfill the condition. Additional a number is attached 
	 * to each entry. The number describes how much elements of this entry is needed to fulfill the condition.
	 * If the databasket does not contain enough elements <code>NotEnoughElementsException</code> will be thrown.
	 * 
	 * @param itemName - The item's name as string
	 * @param db - The databasket
	 * @param count - The needed amount of elements
	 * @param DBMoveStrategyType - Item's type as string
	 * @return A map that contains entries which match the condition, with number attached to each entry
	 */
	public static Map<DataBasketEntry, Integer> getDeletableDBEs(String itemName, DataBasket db, int count,
			String DBMoveStrategyType) {

		Map<DataBasketEntry, Integer> map = new HashMap<DataBasketEntry, Integer>();
		DataBasketEntry dbe = null;
		int n, tmpCount = count;

		/* entries matching item type and name */
		Iterator<DataBasketEntry> it = db.iterator(new DataBasketConditionImpl(
				DBMoveStrategyType, itemName, null, null, null));

		/* every entry */
		while (it.hasNext() && tmpCount > 0) {
			dbe = it.next();
			// Each entry's value must be a non-null Integer; anything else fails here.
			n = (Integer) dbe.getValue(); // count of product

			if (n <= tmpCount) {
				map.put(dbe, n); // attach count of entries to delete from
				tmpCount -= n;
			} else if (n > tmpCount) {
				// The last entry is only partly used. For count 5 and entries 3 and 4, the map
				// holds 3 and 2, and tmpCount goes 5, 2, -2.
				map.put(dbe, tmpCount);
				tmpCount -= n;
			}

		}

		System.out.println("count: " + count + " tmp: " + tmpCount);
		// Only the sign matters here. A positive value means the entries ran out first. A count of
		// zero or less returns an empty map.
		if (tmpCount > 0) {
			throw new NotEnoughElementsException("databasket doesn't contain '"
					+ count + "' item(s) named '" + itemName + "'");
		} else {

			return map;
		}
	}

}
