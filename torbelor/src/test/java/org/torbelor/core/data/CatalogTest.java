/*
 * Checks a video catalog changed through two named baskets, alice and bob, on the database
 * DataShop starts once for the class. Before each test, fill clears the database, adds Alien and
 * Gone without a basket and only then attaches the Recorder, so take() returns just the events the
 * test causes, in order. A change through a basket stays pending until commit or rollback, while a
 * change with a null basket is made at once. Stored data is read back after DataShop.reopen or by
 * the separate JVM of readAfterRestart.
 */
package org.torbelor.core.data;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.torbelor.core.data.DataShop.Basket;
import org.torbelor.core.data.DataShop.Recorder;
import org.torbelor.core.data.DataShop.Uncopyable;
import org.torbelor.core.data.DataShop.Video;
import org.torbelor.core.data.database.PersistenceManager;
import org.torbelor.core.data.events.VetoException;

/**
 * A catalog of items changed through data baskets: what each basket sees, the events, vetoes, and
 * what is stored.
 */
class CatalogTest {

	private static final Category THRILLER = new Category("Thriller");

	private CatalogImpl<Video> videos;

	private final Recorder recorder = new Recorder();

	/**
	 * Each basket's name ends the event lines recorded for it; events made without a basket carry
	 * no name.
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
	void fill() {
		PersistenceManager.getInstance().clearDatabase();
		videos = DataShop.videos();
		// Added with a null basket, so both are committed at once and seen by every basket.
		videos.add(new Video("Alien", new DoubleValue(12.5), THRILLER), null);
		videos.add(new Video("Gone", new DoubleValue(1), null), null);
		videos.addCatalogChangeListener(recorder);
	}

	private static Value price(double d) {
		return new DoubleValue(d);
	}

	// ///////////////////////////////////////////////////////
	// the job
	// ///////////////////////////////////////////////////////

	@Test
	void itemsAreAddedEditedAndRemovedThroughBasketsAndKeptAfterARestart() throws Exception {
		// Moves to a database folder of its own, since readAfterRestart has another JVM open it;
		// the catalog is rebuilt here with the recorder attached, so the events start with its two
		// adds.
		DataShop.openEmbedded("data-catalog");
		videos = DataShop.videos();
		videos.addCatalogChangeListener(recorder);
		videos.add(new Video("Alien", price(12.5), THRILLER), null);
		videos.add(new Video("Gone", price(1), null), null);

		videos.add(new Video("Heat", price(9.99), THRILLER), alice);
		// Editing through alice hands her a copy of Alien, so the new price is pending and seen
		// only by her.
		videos.get("Alien", alice, true).setValue(price(4.99));
		// The first removal is vetoed and changes nothing; once vetoRemove is cleared, the same
		// call succeeds.
		recorder.vetoRemove = "Gone";
		assertThrows(VetoException.class, () -> videos.remove("Gone", alice));
		recorder.vetoRemove = null;
		videos.remove("Gone", alice);
		assertEquals(Set.of("Alien", "Heat"), videos.keySet(alice), "alice sees her changes");
		assertEquals(price(4.99), videos.get("Alien", alice, false).getValue());
		assertEquals(Set.of(), videos.keySet(bob), "bob sees neither the addition nor what alice edits or removes");
		alice.commit();
		assertEquals(Set.of("Alien", "Heat"), videos.keySet(bob));
		assertEquals(price(4.99), videos.get("Alien", bob, false).getValue());

		// Rollback undoes bob's changes last first, the removal of Heat before the addition of
		// Ronin, as the events show.
		videos.add(new Video("Ronin", price(3), null), bob);
		videos.remove("Heat", bob);
		bob.rollback();
		assertEquals(Set.of("Alien", "Heat"), videos.keySet(null));

		// Commit events follow the order of alice's changes: add Heat, edit Alien, remove Gone.
		assertEquals(List.of("addedCatalogItem Alien", "addedCatalogItem Gone", "addedCatalogItem Heat alice", "canEditCatalogItem Alien alice",
				"editingCatalogItem Alien alice", "canRemoveCatalogItem Gone alice", "noRemoveCatalogItem Gone alice", "canRemoveCatalogItem Gone alice",
				"removedCatalogItem Gone alice", "commitedAddCatalogItem Heat alice", "commitEditCatalogItem Alien alice",
				"commitedRemoveCatalogItem Gone alice", "addedCatalogItem Ronin bob", "canRemoveCatalogItem Heat bob", "removedCatalogItem Heat bob",
				"rolledbackRemoveCatalogItem Heat bob", "rolledbackAddCatalogItem Ronin bob"), recorder.take());

		// Each line is key, price and category as DataShop.main writes them; Gone was removed and
		// Ronin rolled back, so only two lines remain.
		assertEquals(List.of("Alien 4.99 Thriller", "Heat 9.99 Thriller"), DataShop.readAfterRestart("catalog"));
	}

	// ///////////////////////////////////////////////////////
	// the rules
	// ///////////////////////////////////////////////////////

	@Test
	void anAdditionIsSeenThroughItsBasketOnlyUntilItIsCommitted() throws Exception {
		Video heat = new Video("Heat", price(9.99), THRILLER);
		videos.add(heat, alice);
		// The adding basket sees the object itself and counts it: 2 committed items plus 1 pending
		// gives a size of 3.
		assertSame(heat, videos.get("Heat", alice, false));
		assertTrue(videos.contains("Heat", alice));
		assertEquals(3, videos.size(alice));
		assertNull(videos.get("Heat", bob, false));
		assertFalse(videos.contains("Heat", null));
		assertEquals(Set.of("Alien", "Gone"), videos.keySet(null));

		// Alice's only entry holds the catalog main key, the name as secondary key, the catalog as
		// destination and the item as value, with no source.
		DataBasketEntryImpl entry = (DataBasketEntryImpl) alice.iterator(null).next();
		assertEquals(List.of(DataBasketEntryImpl.CATALOG_ITEM_MAIN_KEY, "Heat", videos, heat),
				java.util.Arrays.asList(entry.getMainKey(), entry.getSecondaryKey(), entry.getDestination(), entry.getValue()));
		assertNull(entry.getSource());

		alice.commit();
		assertSame(heat, videos.get("Heat", bob, false));
		assertFalse(alice.iterator(null).hasNext(), "a committed entry leaves the basket");

		videos.add(new Video("Ronin", price(3), null), alice);
		alice.rollback();
		assertFalse(videos.contains("Ronin", alice));
		assertEquals(List.of("addedCatalogItem Heat alice", "commitedAddCatalogItem Heat alice", "addedCatalogItem Ronin alice",
				"rolledbackAddCatalogItem Ronin alice"), recorder.take());
	}

	@Test
	void aRemovalHidesTheItemFromEverybodyUntilItIsCommittedOrRolledBack() throws Exception {
		Video alien = videos.get("Alien", null, false);
		// remove returns the stored object; from then on no basket sees Alien, so bob's remove
		// finds nothing.
		assertSame(alien, videos.remove("Alien", alice));
		assertNull(videos.get("Alien", alice, false));
		assertNull(videos.get("Alien", bob, false));
		assertEquals(Set.of("Gone"), videos.keySet(null));
		assertNull(videos.remove("Alien", bob), "what nobody sees cannot be removed");
		alice.rollback();
		assertSame(alien, videos.get("Alien", bob, false));

		// Adding back the very object alice removed cancels her removal instead of recording an
		// addition.
		videos.remove("Alien", alice);
		videos.add(alien, alice);
		assertSame(alien, videos.get("Alien", bob, false), "putting back what the basket removed takes the removal back");
		assertFalse(alice.iterator(null).hasNext());

		videos.remove("Alien", alice);
		alice.commit();
		// reopen makes the check below read the database rather than objects already held.
		DataShop.reopen();
		assertEquals(Set.of("Gone"), DataShop.videos().keySet(null), "the removal is stored");
	}

	@Test
	void anEditShowsItsBasketACopyAndHidesTheItemFromOthers() throws Exception {
		Video alien = videos.get("Alien", null, false);
		// Editing through a basket returns a copy of the stored item, and the same basket keeps
		// getting that copy.
		Video copy = videos.get("Alien", alice, true);
		assertNotSame(alien, copy);
		assertSame(copy, videos.get("Alien", alice, true), "the basket goes on editing its copy");
		List<String> changes = new java.util.ArrayList<String>();
		// The listener logs the property name, the new value and whether the event's source is the
		// copy.
		copy.addPropertyChangeListener(e -> changes.add(e.getPropertyName() + " " + e.getNewValue() + " " + (e.getSource() == copy)));
		copy.setValue(price(4.99));
		assertEquals(List.of("value 4.99 true"), changes);
		assertEquals(price(12.5), alien.getValue(), "the original stays as it is");
		assertNull(videos.get("Alien", bob, false));
		assertEquals(Set.of("Gone"), videos.keySet(bob));
		// The pending edit keeps the name Alien taken, so bob cannot add another item under it.
		assertThrows(IllegalStateException.class, () -> videos.add(new Video("Alien", price(1), null), bob));

		// Rollback drops the copy, and bob gets the original back with its old price.
		alice.rollback();
		assertSame(alien, videos.get("Alien", bob, false));
		assertEquals(price(12.5), alien.getValue());

		videos.get("Alien", alice, true).setCategory(new Category("Horror"));
		alice.commit();
		assertEquals(new Category("Horror"), videos.get("Alien", bob, false).getCategory());
		assertEquals(List.of("canEditCatalogItem Alien alice", "editingCatalogItem Alien alice", "rollbackEditCatalogItem Alien alice",
				"canEditCatalogItem Alien alice", "editingCatalogItem Alien alice", "commitEditCatalogItem Alien alice"), recorder.take());
		DataShop.reopen();
		assertEquals(new Category("Horror"), DataShop.videos().get("Alien", null, false).getCategory(), "the edit is stored");
	}

	@Test
	void withoutBasketEachChangeIsMadeAtOnceAndStored() throws Exception {
		// With a null basket the stored item itself is handed out, and the can, editing and commit
		// events fire at once.
		Video alien = videos.get("Alien", null, true);
		assertSame(alien, videos.get("Alien", null, false), "the item itself is edited");
		alien.setValue(price(7));
		videos.remove("Gone", null);
		videos.add(new Video("Heat", price(9.99), null), null);
		assertEquals(List.of("canEditCatalogItem Alien", "editingCatalogItem Alien", "commitEditCatalogItem Alien", "canRemoveCatalogItem Gone",
				"removedCatalogItem Gone", "addedCatalogItem Heat"), recorder.take());

		DataShop.reopen();
		CatalogImpl<Video> again = DataShop.videos();
		assertEquals(Set.of("Alien", "Heat"), again.keySet(null));
		assertEquals(price(7), again.get("Alien", null, false).getValue());
	}

	@Test
	void aVetoStopsARemovalOrEditAndEveryListenerHearsOfIt() {
		// A second listener does the vetoing; the first recorder, attached earlier, logs each
		// request and the no event sent after the veto.
		Recorder vetoing = new Recorder();
		vetoing.vetoRemove = "Alien";
		vetoing.vetoEdit = "Alien";
		videos.addCatalogChangeListener(vetoing);

		assertThrows(VetoException.class, () -> videos.remove("Alien", alice));
		assertThrows(VetoException.class, () -> videos.get("Alien", alice, true));
		// The veto also stops an edit made with a null basket.
		assertThrows(VetoException.class, () -> videos.get("Alien", null, true));
		assertTrue(videos.contains("Alien", bob));
		assertFalse(alice.iterator(null).hasNext());
		assertEquals(List.of("canRemoveCatalogItem Alien alice", "noRemoveCatalogItem Alien alice", "canEditCatalogItem Alien alice",
				"noEditCatalogItem Alien alice", "canEditCatalogItem Alien", "noEditCatalogItem Alien"), recorder.take());

		videos.removeCatalogChangeListener(vetoing);
		assertDoesNotThrow(() -> videos.remove("Alien", alice));
	}

	@Test
	void aBasketTakesBackItsOwnPendingChanges() throws Exception {
		videos.add(new Video("Heat", price(9.99), null), alice);
		videos.remove("Heat", alice);
		Video alien = videos.get("Alien", null, false);
		// Removing Alien while editing it rolls the edit back first, then removes the stored
		// object rather than the copy.
		videos.get("Alien", alice, true);
		assertSame(alien, videos.remove("Alien", alice), "the original leaves, not the copy");
		alice.commit();
		assertEquals(Set.of("Gone"), videos.keySet(null));
		assertEquals(List.of("addedCatalogItem Heat alice", "canRemoveCatalogItem Heat alice", "removedCatalogItem Heat alice",
				"canEditCatalogItem Alien alice", "editingCatalogItem Alien alice", "canRemoveCatalogItem Alien alice",
				"rollbackEditCatalogItem Alien alice", "removedCatalogItem Alien alice", "commitedRemoveCatalogItem Alien alice"), recorder.take());
	}

	@Test
	void conflictingChangesAreRefused() throws Exception {
		assertThrows(IllegalArgumentException.class, () -> videos.add(new Video("Alien", price(1), null), alice), "the name is taken");
		videos.add(new Video("Heat", price(9.99), null), alice);
		// A name pending in another basket, or removed by the same basket, gives
		// IllegalStateException rather than IllegalArgumentException.
		assertThrows(IllegalStateException.class, () -> videos.add(new Video("Heat", price(1), null), bob), "alice is adding Heat");
		videos.remove("Gone", alice);
		assertThrows(IllegalStateException.class, () -> videos.add(new Video("Gone", price(1), null), alice), "only Gone itself can be put back");
		recorder.take();

		// A catalog of its own, holding an item whose getShallowClone returns null.
		CatalogImpl<CatalogItemImpl> odd = new CatalogImpl<CatalogItemImpl>(new CatalogIdentifier<CatalogItemImpl>("odd"));
		odd.add(new Uncopyable("Stalker"), null);
		// Editing through a basket needs a copy, so it fails and leaves no entry for Stalker; a
		// null basket gets the stored item.
		assertThrows(IllegalStateException.class, () -> odd.get("Stalker", alice, true), "an item without copy cannot be edited through a basket");
		assertNotNull(odd.get("Stalker", null, true));
		assertFalse(alice.iterator(new DataBasketConditionImpl(null, "Stalker", null, null, null)).hasNext());
	}
}
