/*
 * Checks the counting stock automat, keyed by names in the videos catalog, as baskets alice and
 * bob add and remove counts. Before each test the database is cleared, and fill puts Alien, Heat
 * and Gone in the catalog, stocks Alien and Heat with the count given and then attaches the
 * Recorder. A basket sees the committed count, less every basket's pending removals, plus its own
 * pending additions; a null basket changes counts at once. Stored counts are read back after
 * reopen or by the separate JVM of readAfterRestart.
 */
package org.torbelor.core.data;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.torbelor.core.data.DataShop.Basket;
import org.torbelor.core.data.DataShop.Cassette;
import org.torbelor.core.data.DataShop.Recorder;
import org.torbelor.core.data.DataShop.Video;
import org.torbelor.core.data.database.PersistenceManager;
import org.torbelor.core.data.events.VetoException;
import org.torbelor.core.data.interfaces.DataBasketEntry;
import org.torbelor.core.exceptions.NotEnoughElementsException;

/**
 * A counting stock changed through data baskets: the counts each basket sees, the events, vetoes,
 * and what is stored.
 */
class CountingStockTest {

	private CatalogImpl<Video> videos;

	private CountingStockImpl<Cassette, Video> automat;

	private final Recorder recorder = new Recorder();

	private final Basket alice = new Basket("alice");

	private final Basket bob = new Basket("bob");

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
		// With a count of 0, Alien and Heat hold nothing, and a key whose count is 0 is left out
		// of keySet.
		fill(0);
	}

	/** The catalog Alien, Heat and Gone, and the stock "automat" with Alien and Heat. */
	private void fill(int count) {
		videos = DataShop.videos();
		for (String name : new String[] { "Alien", "Heat", "Gone" })
			videos.add(new Video(name, new DoubleValue(1), null), null);
		automat = DataShop.counting("automat", videos);
		automat.add("Alien", count, null);
		automat.add("Heat", count, null);
		automat.addStockChangeListener(recorder);
	}

	/**
	 * Counts of Alien, Heat and Gone, in that order.
	 */
	private List<Integer> counts(Basket db) {
		return List.of(automat.countItems("Alien", db), automat.countItems("Heat", db), automat.countItems("Gone", db));
	}

	// ///////////////////////////////////////////////////////
	// the job
	// ///////////////////////////////////////////////////////

	@Test
	void itemsAreCountedPerKeyThroughBasketsAndKeptAfterARestart() throws Exception {
		DataShop.openEmbedded("data-counting");
		// Starts Alien and Heat at 3 each; Gone is never stocked.
		fill(3);

		// Alice adds 4 Heat and removes 2 Alien, so she sees Alien 3-2=1 and Heat 3+4=7. Bob sees
		// the removal but not the addition, so he sees Alien 1 and Heat 3 and cannot remove 2
		// Alien.
		automat.add("Heat", 4, alice);
		recorder.vetoRemove = "Alien";
		assertThrows(VetoException.class, () -> automat.remove("Alien", 1, alice));
		recorder.vetoRemove = null;
		automat.remove("Alien", 2, alice);
		assertEquals(List.of(1, 7, 0), counts(alice), "alice sees her changes");
		assertEquals(List.of(1, 3, 0), counts(bob), "bob sees alice's removal, as it reserves the items, but not her addition");
		assertThrows(NotEnoughElementsException.class, () -> automat.remove("Alien", 2, bob));
		alice.commit();
		assertEquals(List.of(1, 7, 0), counts(bob));

		// Rollback undoes bob's changes last first, the removal of Heat before the addition of
		// Gone.
		automat.add("Gone", 5, bob);
		automat.remove("Heat", 7, bob);
		bob.rollback();
		assertEquals(List.of(1, 7, 0), counts(null));

		assertEquals(List.of("addedStockItems Heat 4 alice", "canRemoveStockItems Alien 1 alice", "noRemoveStockItems Alien 1 alice",
				"canRemoveStockItems Alien 2 alice", "removedStockItems Alien 2 alice", "commitAddStockItems Heat 4 alice",
				"commitRemoveStockItems Alien 2 alice", "addedStockItems Gone 5 bob", "canRemoveStockItems Heat 7 bob", "removedStockItems Heat 7 bob",
				"rollbackRemoveStockItems Heat 7 bob", "rollbackAddStockItems Gone 5 bob"), recorder.take());

		assertEquals(List.of("Alien 1", "Heat 7"), DataShop.readAfterRestart("counting"));
	}

	// ///////////////////////////////////////////////////////
	// the rules
	// ///////////////////////////////////////////////////////

	@Test
	void aBasketSeesTheCommittedCountLessAllReservationsPlusItsOwnAdditions() throws Exception {
		// Heat has 5 committed, alice adds 2 and bob reserves 3. Alice sees 5-3+2=4, while bob and
		// the null basket see 5-3=2. Size sums the counts, so alice's is Alien 1 plus Heat 4.
		automat.add("Heat", 5, null);
		automat.add("Heat", 2, alice);
		automat.remove("Heat", 3, bob);
		assertEquals(4, automat.countItems("Heat", alice));
		assertEquals(2, automat.countItems("Heat", bob));
		assertEquals(2, automat.countItems("Heat", null));
		automat.add("Alien", 1, alice);
		assertEquals(Set.of("Alien", "Heat"), automat.keySet(alice));
		assertEquals(5, automat.size(alice));
		assertEquals(Set.of("Heat"), automat.keySet(bob));
		assertTrue(automat.contains("Alien", alice));
		assertFalse(automat.contains("Alien", bob));
		assertEquals(0, automat.countItems("Nothing", alice));
	}

	@Test
	void aBasketTakesBackItsOwnChangesBeforeMakingNewOnes() throws Exception {
		automat.add("Heat", 5, null);
		automat.add("Heat", 3, alice);
		// Additions of one key merge: 3 and then 1 give a single entry of 4, with automat as
		// destination.
		automat.add("Heat", 1, alice);
		assertEquals(List.of(4), values(new DataBasketConditionImpl(DataBasketEntry.STOCK_ITEM_MAIN_KEY, "Heat", null, automat, null)),
				"additions of one key merge into one entry");
		// Removing 6 takes back the 4 added first, then reserves 2 of the committed 5 in an entry
		// whose source is automat.
		automat.remove("Heat", 6, alice);
		assertEquals(List.of(), values(new DataBasketConditionImpl(null, null, null, automat, null)), "the addition is taken back first");
		assertEquals(List.of(2), values(new DataBasketConditionImpl(DataBasketEntry.STOCK_ITEM_MAIN_KEY, "Heat", automat, null, null)));
		// Adding 1 shrinks that removal entry to 1 rather than making an addition, so bob sees
		// 5-1=4 both before and after commit.
		automat.add("Heat", 1, alice);
		assertEquals(List.of(1), values(new DataBasketConditionImpl(DataBasketEntry.STOCK_ITEM_MAIN_KEY, "Heat", null, null, null)),
				"an addition puts back what the basket removed");
		assertEquals(4, automat.countItems("Heat", bob));
		alice.commit();
		assertEquals(4, automat.countItems("Heat", bob));
	}

	/**
	 * Values of alice's entries that match the condition, in iteration order.
	 */
	private List<Object> values(DataBasketConditionImpl dbc) {
		List<Object> rt = new ArrayList<Object>();
		for (Iterator<DataBasketEntry> it = alice.iterator(dbc); it.hasNext();)
			rt.add(it.next().getValue());
		return rt;
	}

	@Test
	void itemsMoveBetweenStocksThroughABasket() throws Exception {
		automat.add("Heat", 3, null);
		CountingStockImpl<Cassette, Video> shelf = DataShop.counting("shelf", videos);
		// A move is a removal from automat and an addition to shelf in one basket; bob sees only
		// the removal.
		automat.remove("Heat", 2, alice);
		shelf.add("Heat", 2, alice);
		assertEquals(List.of(1, 2), List.of(automat.countItems("Heat", alice), shelf.countItems("Heat", alice)));
		assertEquals(List.of(1, 0), List.of(automat.countItems("Heat", bob), shelf.countItems("Heat", bob)));
		alice.rollback();
		assertEquals(List.of(3, 0), List.of(automat.countItems("Heat", null), shelf.countItems("Heat", null)));

		automat.remove("Heat", 2, alice);
		shelf.add("Heat", 2, alice);
		alice.commit();
		// After reopen, new stock objects read the counts 1 and 2 from the database.
		DataShop.reopen();
		CatalogImpl<Video> again = DataShop.videos();
		assertEquals(1, DataShop.counting("automat", again).countItems("Heat", null));
		assertEquals(2, DataShop.counting("shelf", again).countItems("Heat", null));
	}

	@Test
	void withoutBasketCountsAreStoredAtOnce() throws Exception {
		automat.add("Heat", 3, null);
		automat.add("Alien", 2, null);
		automat.remove("Alien", 2, null);
		// Events made without a basket carry no basket name.
		assertEquals(List.of("addedStockItems Heat 3", "addedStockItems Alien 2", "canRemoveStockItems Alien 2", "removedStockItems Alien 2"),
				recorder.take());
		DataShop.reopen();
		CountingStockImpl<Cassette, Video> again = DataShop.counting("automat", DataShop.videos());
		assertEquals(Set.of("Heat"), again.keySet(null), "a key whose count drops to 0 is gone");
		assertEquals(3, again.countItems("Heat", null));
	}

	@Test
	void removalsBeyondWhatTheBasketSeesOrVetoedChangeNothing() throws Exception {
		automat.add("Heat", 2, null);
		automat.add("Heat", 1, alice);
		// Heat has 2 committed plus alice's 1, so bob sees 2 and cannot remove 3. Alice sees 3,
		// but the veto stops her, and nothing changes.
		assertThrows(NotEnoughElementsException.class, () -> automat.remove("Heat", 3, bob));
		recorder.vetoRemove = "Heat";
		assertThrows(VetoException.class, () -> automat.remove("Heat", 3, alice));
		assertEquals(List.of(3, 2), List.of(automat.countItems("Heat", alice), automat.countItems("Heat", bob)));
		// Only alice's addition is left in her basket.
		assertEquals(1, values(new DataBasketConditionImpl(null, null, null, null, null)).size());
		// A negative count and a key missing from the catalog are both refused.
		assertThrows(IllegalArgumentException.class, () -> automat.remove("Heat", -1, alice));
		assertThrows(IllegalArgumentException.class, () -> automat.add("Stalker", 1, null), "the catalog has no Stalker");
		recorder.take();
		// Removing 0 fires no event, so the veto still set on Heat is never consulted.
		automat.remove("Heat", 0, alice);
		assertEquals(List.of(), recorder.take(), "nothing to remove, nothing to ask");
	}

	@Test
	void aKeyAddedToTheCatalogThroughABasketCanBeStockedThroughIt() throws Exception {
		videos.add(new Video("Ronin", new DoubleValue(3), null), alice);
		// Alice can stock Ronin, which only she sees in the catalog; bob cannot.
		automat.add("Ronin", 2, alice);
		assertThrows(IllegalArgumentException.class, () -> automat.add("Ronin", 2, bob));
		CountingStockItemDBEntry entry = (CountingStockItemDBEntry) alice
				.iterator(new DataBasketConditionImpl(DataBasketEntry.STOCK_ITEM_MAIN_KEY, "Ronin", null, null, null)).next();
		// The stock entry resolves to the same pending Video that alice sees in the catalog.
		assertSame(videos.get("Ronin", alice, false), CountingStockItemDBEntry.DBEtoCatalogItem(entry));
		// After commit, the count of 2 is seen without a basket.
		alice.commit();
		assertEquals(2, automat.countItems("Ronin", null));
	}
}
