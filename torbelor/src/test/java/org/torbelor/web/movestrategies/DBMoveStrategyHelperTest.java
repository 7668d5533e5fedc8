/*
 * Tests DBMoveStrategyHelper.getDeletableDBEs on a basket that holds removals of Alien from two
 * stocks plus one of Heat. The test relies on the basket's iterator returning entries in the order
 * the removals were made.
 */
package org.torbelor.web.movestrategies;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Iterator;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.torbelor.core.data.CatalogImpl;
import org.torbelor.core.data.CountingStockImpl;
import org.torbelor.core.data.DataBasketImpl;
import org.torbelor.core.data.StockItemImpl;
import org.torbelor.core.data.interfaces.DataBasketEntry;
import org.torbelor.core.exceptions.NotEnoughElementsException;
import org.torbelor.web.WebShop;
import org.torbelor.web.WebShop.Film;

/**
 * The rule the basket-to-stock move rests on: the helper picks the basket's entries of an item that
 * hold the number asked for, the last one in part.
 */
class DBMoveStrategyHelperTest {

	@BeforeAll
	static void start() {
		WebShop.start();
	}

	@AfterAll
	static void stop() {
		WebShop.stop();
	}

	@Test
	void theEntriesOfAnItemArePickedUntilTheyHoldTheCount() throws Exception {
		CatalogImpl<Film> films = WebShop.films();
		CountingStockImpl<StockItemImpl, Film> automat = WebShop.automat(films, "automat");
		CountingStockImpl<StockItemImpl, Film> shelf = WebShop.automat(films, "shelf");
		DataBasketImpl basket = new DataBasketImpl();
		// The basket now holds Alien 2 from the automat, Heat 1 from the automat and Alien 2 from
		// the shelf, so 4 Alien in all.
		automat.remove("Alien", 2, basket);
		automat.remove("Heat", 1, basket);
		shelf.remove("Alien", 2, basket);
		Iterator<DataBasketEntry> it = basket.iterator(null);
		DataBasketEntry fromAutomat = it.next();
		it.next();
		DataBasketEntry fromShelf = it.next();

		// Asking for 3 takes the whole first entry (2) and 1 of the second; asking for 2 stops
		// after the first; 0 picks nothing; 5 is more than the 4 held, so it throws.
		assertEquals(Map.of(fromAutomat, 2, fromShelf, 1),
				DBMoveStrategyHelper.getDeletableDBEs("Alien", basket, 3, DBMoveStrategyHelper.STOCKITEM));
		assertEquals(Map.of(fromAutomat, 2), DBMoveStrategyHelper.getDeletableDBEs("Alien", basket, 2,
				DBMoveStrategyHelper.STOCKITEM));
		assertTrue(DBMoveStrategyHelper.getDeletableDBEs("Alien", basket, 0, DBMoveStrategyHelper.STOCKITEM).isEmpty());
		assertThrows(NotEnoughElementsException.class,
				() -> DBMoveStrategyHelper.getDeletableDBEs("Alien", basket, 5, DBMoveStrategyHelper.STOCKITEM));
	}
}
