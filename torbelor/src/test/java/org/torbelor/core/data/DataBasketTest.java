/*
 * Checks one basket, alice, whose entries span the videos catalog and the counting stocks automat
 * and shelf, all heard by the same Recorder attached after the setup. Every test starts from Alien
 * in the catalog and 3 Alien in automat. It covers the order of commit and rollback and the
 * selection of entries by a DataBasketConditionImpl, whose parts are main key, secondary key,
 * source, destination and value. It also covers committing or rolling back only the selected
 * entries, and an entry being handled once.
 */
package org.torbelor.core.data;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.torbelor.core.data.DataShop.Basket;
import org.torbelor.core.data.DataShop.Cassette;
import org.torbelor.core.data.DataShop.Recorder;
import org.torbelor.core.data.DataShop.Video;
import org.torbelor.core.data.database.PersistenceManager;
import org.torbelor.core.data.interfaces.DataBasketCondition;
import org.torbelor.core.data.interfaces.DataBasketEntry;

/**
 * A data basket across catalogs and stocks: the order of commit and rollback, and the conditions
 * that select its entries.
 */
class DataBasketTest {

	private static final String CATALOG = DataBasketEntry.CATALOG_ITEM_MAIN_KEY;

	private static final String STOCK = DataBasketEntry.STOCK_ITEM_MAIN_KEY;

	private CatalogImpl<Video> videos;

	private CountingStockImpl<Cassette, Video> automat;

	private CountingStockImpl<Cassette, Video> shelf;

	private final Recorder recorder = new Recorder();

	private final Basket alice = new Basket("alice");

	@BeforeAll
	static void start() {
		DataShop.start();
	}

	@AfterAll
	static void stop() {
		DataShop.stop();
	}

	@BeforeEach
	void fill() {
		PersistenceManager.getInstance().clearDatabase();
		videos = DataShop.videos();
		videos.add(new Video("Alien", new DoubleValue(12.5), null), null);
		automat = DataShop.counting("automat", videos);
		shelf = DataShop.counting("shelf", videos);
		automat.add("Alien", 3, null);
		videos.addCatalogChangeListener(recorder);
		automat.addStockChangeListener(recorder);
		shelf.addStockChangeListener(recorder);
	}

	/**
	 * Lists each entry as its secondary key and value; a catalog entry's value is the Video, which
	 * the assertions expect to print as its name.
	 */
	private List<String> select(DataBasketCondition dbc) {
		List<String> rt = new ArrayList<String>();
		for (Iterator<DataBasketEntry> it = alice.iterator(dbc); it.hasNext();) {
			DataBasketEntry e = it.next();
			rt.add(e.getSecondaryKey() + " " + e.getValue());
		}
		return rt;
	}

	@Test
	void aCommitFollowsTheOrderOfTheChangesAndARollbackUndoesThemLastFirst() {
		// Commit follows the order of the changes, catalog add before stock add; rollback undoes
		// Ronin's stock add before its catalog add.
		videos.add(new Video("Heat", new DoubleValue(9.99), null), alice);
		automat.add("Heat", 2, alice);
		alice.commit();
		videos.add(new Video("Ronin", new DoubleValue(3), null), alice);
		automat.add("Ronin", 1, alice);
		alice.rollback();
		assertEquals(List.of("addedCatalogItem Heat alice", "addedStockItems Heat 2 alice", "commitedAddCatalogItem Heat alice",
				"commitAddStockItems Heat 2 alice", "addedCatalogItem Ronin alice", "addedStockItems Ronin 1 alice", "rollbackAddStockItems Ronin 1 alice",
				"rolledbackAddCatalogItem Ronin alice"), recorder.take());
		assertEquals(2, automat.countItems("Heat", null));
		assertTrue(((DataBasketImpl) alice).isEmpty());
	}

	@Test
	void aConditionSelectsEntriesByEachPartGiven() throws Exception {
		videos.add(new Video("Heat", new DoubleValue(9.99), null), alice);
		// Entries come in the order made: the Heat addition, the removal of 2 from automat, then
		// the addition of 2 to shelf.
		automat.remove("Alien", 2, alice);
		shelf.add("Alien", 2, alice);
		assertEquals(List.of("Heat Heat", "Alien 2", "Alien 2"), select(null));
		assertEquals(List.of("Heat Heat", "Alien 2", "Alien 2"), select(new DataBasketConditionImpl(null, null, null, null, null)));
		assertEquals(List.of("Heat Heat"), select(new DataBasketConditionImpl(CATALOG, null, null, null, null)));
		assertEquals(List.of("Alien 2", "Alien 2"), select(new DataBasketConditionImpl(STOCK, "Alien", null, null, null)));
		// Source automat narrows the Alien entries to the removal, and destination shelf narrows
		// them to the addition.
		assertEquals(List.of("Alien 2"), select(new DataBasketConditionImpl(STOCK, "Alien", automat, null, null)));
		assertEquals(List.of("Alien 2"), select(new DataBasketConditionImpl(null, null, null, shelf, null)));
		assertEquals(List.of("Alien 2", "Alien 2"), select(new DataBasketConditionImpl(null, null, null, null, 2)), "values are compared by equals");
		// A second stock object with the name shelf matches none of the entries.
		CountingStockImpl<Cassette, Video> sameName = DataShop.counting("shelf", videos);
		assertEquals(List.of(), select(new DataBasketConditionImpl(null, null, null, sameName, null)), "stocks are compared by identity");
		assertEquals(List.of(), select(new DataBasketConditionImpl(STOCK, "Heat", null, null, null)));
	}

	@Test
	void theEntriesAConditionSelectsCanBeCommittedAlone() throws Exception {
		automat.remove("Alien", 2, alice);
		shelf.add("Alien", 2, alice);
		// Commits only the removal from automat, leaving 3-2=1 there and the shelf addition
		// pending.
		alice.commit(new DataBasketConditionImpl(null, null, automat, null, null));
		assertEquals(List.of("Alien 2"), select(null));
		assertEquals(1, automat.countItems("Alien", null));
		// Rolling back all stock entries drops the shelf addition, so alice sees 0 there.
		alice.rollback(new DataBasketConditionImpl(STOCK, null, null, null, null));
		assertEquals(0, shelf.countItems("Alien", alice));
		assertEquals(List.of(), select(null));
	}

	@Test
	void anEntryIsHandledOnce() throws Exception {
		automat.remove("Alien", 2, alice);
		DataBasketEntry e = alice.iterator(null).next();
		// Putting the same entry in again does not add a second one.
		alice.put(e);
		assertEquals(1, select(null).size(), "an entry is put once");
		assertThrows(UnsupportedOperationException.class, () -> alice.iterator(null).remove());
		// An entry committed on its own is marked handled; the rollback and basket commit that
		// follow change nothing, so one commit event and a count of 1 remain.
		e.commit();
		assertTrue(e.isHandled());
		e.rollback();
		alice.commit();
		assertEquals(1, automat.countItems("Alien", null));
		assertEquals(List.of("canRemoveStockItems Alien 2 alice", "removedStockItems Alien 2 alice", "commitRemoveStockItems Alien 2 alice"),
				recorder.take());
	}
}
