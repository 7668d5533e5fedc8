/*
 * Tests a stock of Cassette items, each keyed by the name of a Video in a catalog, changed both
 * directly and through the two baskets alice and bob. Before each test the database is cleared and
 * fill() rebuilds the catalog and an empty stock with the recorder listening. Assertions compare
 * what each basket sees, turned into "name rentDays" strings by names(), and the exact event list
 * the recorder took. They also compare what a stock of the same name reads back after a reopen or
 * restart.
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

/**
 * A storing stock changed through data baskets: the items each basket sees, the events, vetoes, and
 * what is stored.
 */
class StoringStockTest {

	/**
	 * Rebuilt by fill() for every test, so a catalog change made in one test never reaches the
	 * next.
	 */
	private CatalogImpl<Video> videos;

	private StoringStockImpl<Cassette, Video> stock;

	/**
	 * Logs every stock event as a string and refuses a removal or an edit of the key set in
	 * vetoRemove or vetoEdit; take() returns the log and starts a new one, since later lists start
	 * after earlier takes.
	 */
	private final Recorder recorder = new Recorder();

	/**
	 * Two baskets so one test can check that a pending change is seen by its own basket only.
	 */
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
	void clear() {
		// Clearing first and filling after means the two catalog entries added by fill() are not
		// wiped, and every test starts from them.
		PersistenceManager.getInstance().clearDatabase();
		fill();
	}

	/** The catalog Alien (12.5) and Heat (9.99), and the empty stock "alice". */
	private void fill() {
		videos = DataShop.videos();
		// A null basket adds the entry at once rather than as a pending change.
		videos.add(new Video("Alien", new DoubleValue(12.5), null), null);
		videos.add(new Video("Heat", new DoubleValue(9.99), null), null);
		// The name "alice" is what stored() and the restart reads use to find these items again.
		stock = new StoringStockImpl<Cassette, Video>("alice", videos, Cassette.class);
		stock.addStockChangeListener(recorder);
	}

	/**
	 * Reads the iterator to its end and keeps its order; a cassette of Alien rented for 7 days
	 * becomes "Alien 7".
	 */
	private static List<String> names(Iterator<Cassette> it) {
		List<String> rt = new ArrayList<String>();
		while (it.hasNext()) {
			Cassette c = it.next();
			rt.add(c.getName() + " " + c.getRentDays());
		}
		return rt;
	}

	/** The stock "alice" as read from the database after it is opened again. */
	private static List<String> stored() {
		// After the reopen, a new stock built with the same name shows only what reached the
		// database, and a null basket sees committed items only.
		DataShop.reopen();
		return names(new StoringStockImpl<Cassette, Video>("alice", DataShop.videos(), Cassette.class).iterator(null, false));
	}

	// ///////////////////////////////////////////////////////
	// the job
	// ///////////////////////////////////////////////////////

	@Test
	void singleItemsAreAddedEditedAndRemovedThroughBasketsAndKeptAfterARestart() throws Exception {
		// After switching to this database, fill() runs again so the catalog and stock used below
		// are built on it.
		DataShop.openEmbedded("data-storing");
		fill();
		stock.add(new Cassette("Alien", 1), null);

		Cassette heat = new Cassette("Heat", 2);
		Cassette heat2 = new Cassette("Heat", 3);
		stock.add(heat, alice);
		stock.add(heat2, alice);
		// Getting for edit in a basket gives alice her own copy; its new 7 days reach the stock
		// only on commit.
		stock.get("Alien", alice, true).setRentDays(7);
		// With the veto set, removing heat2 throws and nothing changes; clearing it lets the same
		// call succeed.
		recorder.vetoRemove = "Heat";
		assertThrows(VetoException.class, () -> stock.remove(heat2, alice));
		recorder.vetoRemove = null;
		// heat2 was alice's own pending addition, so removing it drops it from her basket: the
		// event log later shows one commitAddStockItems for Heat, not two.
		stock.remove(heat2, alice);
		assertEquals(List.of("Alien 7", "Heat 2"), names(stock.iterator(alice, false)), "alice sees her changes");
		// bob sees no Alien either, because an item being edited in another basket is hidden.
		assertEquals(List.of(), names(stock.iterator(bob, false)), "bob sees neither the addition nor the Alien alice edits");
		alice.commit();
		assertEquals(List.of("Alien 7", "Heat 2"), names(stock.iterator(bob, false)));

		stock.add(new Cassette("Alien", 9), bob);
		stock.remove(heat, bob);
		// Rolling back undoes both of bob's changes; the log shows the removal undone before the
		// addition.
		bob.rollback();
		assertEquals(List.of("Alien 7", "Heat 2"), names(stock.iterator(null, false)));

		// Each entry is the event name, the key and the basket name when there is one; vetoed
		// calls show a can… event followed by a no… event.
		assertEquals(List.of("addedStockItems Alien 1", "addedStockItems Heat 1 alice", "addedStockItems Heat 1 alice",
				"canEditStockItems Alien 1 alice", "editingStockItems Alien 1 alice", "canRemoveStockItems Heat 1 alice",
				"noRemoveStockItems Heat 1 alice", "canRemoveStockItems Heat 1 alice", "removedStockItems Heat 1 alice",
				"commitAddStockItems Heat 1 alice", "commitEditStockItems Alien 1 alice", "addedStockItems Alien 1 bob",
				"canRemoveStockItems Heat 1 bob", "removedStockItems Heat 1 bob", "rollbackRemoveStockItems Heat 1 bob",
				"rollbackAddStockItems Alien 1 bob"), recorder.take());

		// The restart reads each cassette with its catalog price, so Alien rented 7 days at 12.5
		// becomes "Alien 7 12.5".
		assertEquals(List.of("Alien 7 12.5", "Heat 2 9.99"), DataShop.readAfterRestart("storing"));
	}

	// ///////////////////////////////////////////////////////
	// the rules
	// ///////////////////////////////////////////////////////

	@Test
	void anItemStaysTheSameObjectAndFindsItsCatalogItemThroughItsStock() throws Exception {
		Cassette alien = new Cassette("Alien", 1);
		// The catalog item is found through the stock, so before any add there is none.
		assertNull(alien.getAssociatedItem(null), "an item in no stock has no catalog item");
		stock.add(alien, null);
		stock.add(new Cassette("Heat", 2), null);
		stock.add(new Cassette("Heat", 3), null);
		// A plain get without editing gives back the stored object itself, not a copy.
		assertSame(alien, stock.get("Alien", null, false));
		assertSame(videos.get("Alien", null, false), alien.getAssociatedItem(null));
		// Counts go by key: one Alien and two Heat cassettes.
		assertEquals(List.of(1, 2), List.of(stock.countItems("Alien", null), stock.countItems("Heat", null)));
		assertEquals(Set.of("Alien", "Heat"), stock.keySet(null));
		assertEquals(3, stock.size(null));
		// Of the Heat cassettes with 2 and 3 days, the one added first (2 days) is removed and
		// returned.
		assertEquals("Heat 2", names(List.of(stock.remove("Heat", null)).iterator()).get(0), "removing by key takes the first item");

		// Ronin exists only in alice's pending catalog view, so stock lookups of it depend on the
		// basket.
		videos.add(new Video("Ronin", new DoubleValue(3), null), alice);
		Cassette ronin = new Cassette("Ronin", 4);
		stock.add(ronin, alice);
		assertSame(videos.get("Ronin", alice, false), ronin.getAssociatedItem(alice), "an item being added sees the catalog through the basket");
		assertNull(ronin.getAssociatedItem(null));
		// Adding checks the key against the catalog as the given basket sees it, so bob cannot add
		// Ronin.
		assertThrows(IllegalArgumentException.class, () -> stock.add(new Cassette("Ronin"), bob), "bob's catalog has no Ronin");
	}

	@Test
	void itemsMoveBetweenStocksThroughABasket() throws Exception {
		StoringStockImpl<Cassette, Video> automat = new StoringStockImpl<Cassette, Video>("automat", videos, Cassette.class);
		Cassette heat = new Cassette("Heat", 2);
		automat.add(heat, null);
		// Removing from one stock and adding to another in the same basket moves the item; until
		// commit only alice sees it in its new stock.
		automat.remove(heat, alice);
		stock.add(heat, alice);
		assertEquals(List.of(0, 1), List.of(automat.size(alice), stock.size(alice)));
		assertEquals(List.of(0, 0), List.of(automat.size(bob), stock.size(bob)), "the item is reserved while it moves");
		assertSame(stock, heat.getStock());
		alice.rollback();
		// Rollback puts heat back in automat, and getStock() follows it.
		assertSame(automat, heat.getStock());
		assertEquals(List.of(1, 0), List.of(automat.size(null), stock.size(null)));

		automat.remove(heat, alice);
		stock.add(heat, alice);
		alice.commit();
		assertEquals(List.of(0, 1), List.of(automat.size(null), stock.size(null)));
		// The committed move is stored: after the reopen automat is empty and "alice" holds Heat
		// 2.
		DataShop.reopen();
		CatalogImpl<Video> again = DataShop.videos();
		assertEquals(0, new StoringStockImpl<Cassette, Video>("automat", again, Cassette.class).size(null));
		assertEquals(List.of("Heat 2"), names(new StoringStockImpl<Cassette, Video>("alice", again, Cassette.class).iterator(null, false)));
	}

	@Test
	void anEditShowsItsBasketACopyAndHidesTheItemFromOthers() throws Exception {
		Cassette alien = new Cassette("Alien", 1);
		stock.add(alien, null);
		stock.add(new Cassette("Heat", 2), null);
		recorder.take();
		// Editing with a basket returns a copy; the original keeps 1 day until the basket commits.
		Cassette copy = stock.get("Alien", alice, true);
		assertNotSame(alien, copy);
		copy.setRentDays(5);
		assertEquals(1, alien.getRentDays());
		assertEquals(List.of("Heat 2"), names(stock.iterator(bob, false)));
		// A second edit get in the same basket returns the copy already made, not a new one.
		assertSame(copy, stock.get("Alien", alice, true));
		alice.rollback();
		assertEquals(List.of("Alien 1", "Heat 2"), names(stock.iterator(bob, false)));

		// iterator(alice, true) starts an edit on each item; the vetoed Heat is left out, so only
		// Alien is handed back.
		recorder.vetoEdit = "Heat";
		Iterator<Cassette> it = stock.iterator(alice, true);
		it.next().setRentDays(6);
		assertFalse(it.hasNext(), "the vetoed Heat is skipped");
		alice.commit();
		assertEquals(List.of("Alien 6", "Heat 2"), names(stock.iterator(null, false)));
		assertEquals(List.of("canEditStockItems Alien 1 alice", "editingStockItems Alien 1 alice", "rollbackEditStockItems Alien 1 alice",
				"canEditStockItems Alien 1 alice", "editingStockItems Alien 1 alice", "canEditStockItems Heat 1 alice", "noEditStockItems Heat 1 alice",
				"commitEditStockItems Alien 1 alice"), recorder.take());
		// The committed copy's 6 days replace the original's and are what the database holds.
		assertEquals(List.of("Alien 6", "Heat 2"), stored());
	}

	@Test
	void withoutBasketEachChangeIsMadeAtOnceAndStored() throws Exception {
		Cassette alien = new Cassette("Alien", 1);
		stock.add(alien, null);
		stock.add(new Cassette("Heat", 2), null);
		stock.add(new Cassette("Heat", 3), null);
		// With no basket, getting for edit returns the original, and the edit is committed at
		// once, as the log's commitEditStockItems right after editingStockItems shows.
		assertSame(alien, stock.get("Alien", null, true));
		alien.setRentDays(8);
		// Removing by key takes the first Heat (2 days), so Heat 3 is what stays stored.
		stock.remove("Heat", null);
		assertEquals(List.of("addedStockItems Alien 1", "addedStockItems Heat 1", "addedStockItems Heat 1", "canEditStockItems Alien 1",
				"editingStockItems Alien 1", "commitEditStockItems Alien 1", "canRemoveStockItems Heat 1", "removedStockItems Heat 1"), recorder.take());
		assertEquals(List.of("Alien 8", "Heat 3"), stored());
	}

	@Test
	void aBasketTakesBackItsOwnPendingChanges() throws Exception {
		Cassette alien = new Cassette("Alien", 1);
		stock.add(alien, null);
		Cassette heat = new Cassette("Heat", 2);
		stock.add(heat, alice);
		// Removing an item the basket itself added gives that item back and leaves no pending
		// change for it.
		assertSame(heat, stock.remove(heat, alice));
		Cassette copy = stock.get("Alien", alice, true);
		// Removing the edited copy ends the edit (rollbackEditStockItems in the log) and removes
		// the original.
		assertSame(alien, stock.remove(copy, alice), "the original leaves, not the copy");
		stock.add(alien, alice);
		// Adding back what alice removed cancels the removal, so her basket holds no entries at
		// all.
		assertFalse(alice.iterator(null).hasNext(), "putting back what the basket removed takes the removal back");
		stock.remove(alien, alice);
		// Finds the basket entry for the Alien removal in this stock through a condition on the
		// stock item key; its value is the original item.
		DataBasketEntry removal = alice.iterator(new DataBasketConditionImpl(DataBasketEntry.STOCK_ITEM_MAIN_KEY, "Alien", stock, null, null)).next();
		assertSame(alien, removal.getValue());
		alice.commit();
		assertEquals(0, stock.size(null));
		// Once the removal is committed, the item belongs to no stock.
		assertNull(alien.getStock());
		assertEquals(List.of("addedStockItems Alien 1", "addedStockItems Heat 1 alice", "canRemoveStockItems Heat 1 alice", "removedStockItems Heat 1 alice",
				"canEditStockItems Alien 1 alice", "editingStockItems Alien 1 alice", "canRemoveStockItems Alien 1 alice", "rollbackEditStockItems Alien 1 alice",
				"removedStockItems Alien 1 alice", "addedStockItems Alien 1 alice", "canRemoveStockItems Alien 1 alice", "removedStockItems Alien 1 alice",
				"commitRemoveStockItems Alien 1 alice"), recorder.take());
	}

	@Test
	void conflictingChangesAreRefused() throws Exception {
		Cassette alien = new Cassette("Alien", 1);
		stock.add(alien, null);
		// The same object cannot be added twice, and a key missing from the catalog is refused.
		assertThrows(IllegalArgumentException.class, () -> stock.add(alien, null), "the stock holds it already");
		assertThrows(IllegalArgumentException.class, () -> stock.add(new Cassette("Stalker"), null), "the catalog has no Stalker");
		stock.remove(alien, alice);
		// An item with a removal pending in alice's basket cannot be added by bob.
		assertThrows(IllegalStateException.class, () -> stock.add(alien, bob), "alice is removing it");
		// To bob the item is hidden, so remove and edit-get both give null instead of throwing.
		assertNull(stock.remove(alien, bob), "what bob does not see he cannot remove");
		assertNull(stock.get("Alien", bob, true));
	}
}
