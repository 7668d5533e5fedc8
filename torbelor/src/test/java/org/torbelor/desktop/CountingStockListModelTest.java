/*
 * Checks a list model over a counting stock. The model shows category headers, each followed by
 * its stocked items, or a flat list when it is built with the six-argument constructor in the last
 * test. Each test fills a catalog and stock, usually through larder, and wraps the stock in the
 * model. A Shelf.ListMirror replays the model's list events; its take() checks the replayed copy
 * against the model before it returns the events. Stock changes, catalog edits, basket commits and
 * rollbacks, a vetoed lookup and a name filter are each traced to the exact added, removed and
 * changed intervals.
 */
package org.torbelor.desktop;

import static org.junit.jupiter.api.Assertions.*;
import static org.torbelor.desktop.Shelf.FRUIT;
import static org.torbelor.desktop.Shelf.VEG;
import static org.torbelor.desktop.Shelf.text;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.torbelor.core.data.CatalogIdentifier;
import org.torbelor.core.data.CatalogImpl;
import org.torbelor.core.data.CountingStockImpl;
import org.torbelor.core.data.StockItemImpl;
import org.torbelor.core.data.events.VetoException;
import org.torbelor.core.data.interfaces.DataBasket;
import org.torbelor.desktop.Shelf.Basket;
import org.torbelor.desktop.Shelf.ListMirror;
import org.torbelor.desktop.Shelf.Product;
import org.torbelor.desktop.models.CountingStockListModel;
import org.torbelor.desktop.renderer.AbstractListViewRenderer.CategoryItem;

/**
 * A JList's model over a counting stock seen through a data basket: its entries grouped under
 * category headers, the events it sends while the stock and its catalog change, its filter and
 * result count.
 */
class CountingStockListModelTest {

	/**
	 * Two baskets, so that one basket's reservations and uncommitted additions can be seen from
	 * the other basket's view.
	 */
	private final Basket alice = new Basket("alice");

	private final Basket bob = new Basket("bob");

	/**
	 * The result counts reported by the model, in order; the tests read the last one.
	 */
	private final List<Integer> counts = new ArrayList<Integer>();

	@BeforeAll
	static void start() {
		Shelf.start();
	}

	@AfterAll
	static void stop() {
		Shelf.stop();
	}

	/** Pear 2 and Apple 3 (fruit), Leek 1 (veg), Bread 0 (no category). */
	private static CountingStockImpl<StockItemImpl, Product> larder(CatalogImpl<Product> c) {
		// The products go in without a basket. Bread is never put in stock, so it shows only when
		// zero counts are shown.
		c.add(new Product("Pear", 1.2, FRUIT), null);
		c.add(new Product("Apple", 0.5, FRUIT), null);
		c.add(new Product("Leek", 2, VEG), null);
		c.add(new Product("Bread", 2.5, null), null);
		// The stock sits on the same catalog, so catalog edits and removals reach the model
		// through it.
		CountingStockImpl<StockItemImpl, Product> s = Shelf.stock(c);
		s.add("Pear", 2, null);
		s.add("Apple", 3, null);
		s.add("Leek", 1, null);
		return s;
	}

	/**
	 * Reads every entry, headers included, and renders it with Shelf.text as "[Category]" or "name
	 * xN".
	 */
	private static List<String> entries(CountingStockListModel m) {
		List<Object> rt = new ArrayList<Object>();
		for (int i = 0; i < m.getSize(); i++)
			rt.add(m.getElementAt(i));
		return text(rt);
	}

	// ///////////////////////////////////////////////////////
	// the job
	// ///////////////////////////////////////////////////////

	@Test
	void theListShowsTheStockByCategoryThroughItsBasketAndFollowsCommitsAndRollbacks() throws Exception {
		CatalogImpl<Product> c = Shelf.catalog();
		CountingStockImpl<StockItemImpl, Product> s = larder(c);
		// The null comparator gives name order inside each category. The false flag leaves zero
		// counts out, so Bread is absent at first.
		CountingStockListModel m = new CountingStockListModel((CountingStockImpl) s, alice, null, false);
		m.addResultCountListener(counts::add);
		ListMirror list = new ListMirror(m);
		assertEquals(List.of("[Fruit]", "Apple x3", "Pear x2", "[Veg]", "Leek x1"), entries(m));
		// The Fruit header counts its two entries, Apple and Pear.
		assertEquals(2, ((CategoryItem) m.getElementAt(0)).count);

		// Bread has no category, so it goes last under the default header. The header and the
		// entry fill rows 5 and 6.
		s.add("Bread", 2, alice);
		assertEquals(List.of("added 5-6"), list.take(), "Bread comes with the default category's header");
		assertEquals("[General]", text(m.getElementAt(5)));
		alice.commit();
		// The commit changes the same two rows in place instead of removing and re-adding them.
		assertEquals(List.of("changed 5-6"), list.take());

		// Leek is the only Veg entry, so its header at 3 goes with it.
		s.remove("Leek", 1, bob);
		assertEquals(List.of("removed 3-4"), list.take(), "reserved by bob, with its header");
		bob.rollback();
		assertEquals(List.of("added 3-4"), list.take());

		// Kiwi is now in the catalog, but with zero stock and zeros hidden it gets no entry.
		c.add(new Product("Kiwi", 0.3, FRUIT), alice);
		assertEquals(List.of(), list.take(), "none in stock");
		// Kiwi x4 sorts between Apple and Pear, at index 2 under the existing Fruit header.
		s.add("Kiwi", 4, alice);
		assertEquals(List.of("added 2-2"), list.take());
		// Bob's extra Apple stays invisible until his commit. It then changes the Apple row at
		// index 1 from x3 to x4.
		s.add("Apple", 1, bob);
		bob.commit();
		assertEquals(List.of("changed 1-1"), list.take());
		// The rollback undoes both alice's catalog addition and her stock addition, so Kiwi's row
		// at 2 goes.
		alice.rollback();
		assertEquals(List.of("removed 2-2"), list.take());
		assertEquals(List.of("[Fruit]", "Apple x4", "Pear x2", "[Veg]", "Leek x1", "[General]", "Bread x2"), entries(m));
		// Four item entries (Apple, Pear, Leek, Bread); headers are not counted.
		assertEquals(4, counts.get(counts.size() - 1));
	}

	// ///////////////////////////////////////////////////////
	// the rules
	// ///////////////////////////////////////////////////////

	@Test
	void aHeaderComesAndGoesWithTheOnlyEntryOfItsCategory() throws Exception {
		// Apple is in Fruit but is not stocked yet. The list starts as [Fruit], Pear, [Veg], Leek.
		CatalogImpl<Product> c = Shelf.catalog(new Product("Pear", 1, FRUIT), new Product("Leek", 2, VEG), new Product("Apple", 1, FRUIT));
		CountingStockImpl<StockItemImpl, Product> s = Shelf.stock(c);
		s.add("Pear", 1, null);
		s.add("Leek", 1, null);
		CountingStockListModel m = new CountingStockListModel((CountingStockImpl) s, null, null, false);
		ListMirror list = new ListMirror(m);

		// Apple sorts before Pear at index 1, under the Fruit header that already exists.
		s.add("Apple", 1, null);
		assertEquals(List.of("added 1-1"), list.take(), "first of its category, not alone in it");
		// Taking Apple for editing in bob's basket hides it from a model without a basket. Pear
		// keeps the Fruit header in place.
		c.get("Apple", bob, true);
		assertEquals(List.of("removed 1-1"), list.take(), "hidden while bob edits it, its header stays");
		bob.rollback();
		assertEquals(List.of("added 1-1"), list.take());
		// The list is [Fruit], Apple, Pear, [Veg], Leek. Pear at 2 leaves alone. Apple is then the
		// last fruit, so it goes together with its header at 0 to 1.
		s.remove("Pear", 1, null);
		s.remove("Apple", 1, null);
		assertEquals(List.of("removed 2-2", "removed 0-1"), list.take());
		// Removing Leek from the catalog also removes its stock entry and its Veg header, which
		// now sit at 0 to 1.
		c.remove("Leek", null);
		assertEquals(List.of("removed 0-1"), list.take());
		assertEquals(List.of(), entries(m));
	}

	@Test
	void anItemEditedIntoAnotherCategoryMovesUnderItsHeader() throws Exception {
		CatalogImpl<Product> c = Shelf.catalog();
		CountingStockListModel m = new CountingStockListModel((CountingStockImpl) larder(c), alice, null, false);
		ListMirror list = new ListMirror(m);

		// Leek leaves Veg, taking the header with it (3 to 4), and enters Fruit at index 2 between
		// Apple and Pear. Pear then moves from 3 to a new Veg header and entry at 3 to 4.
		c.get("Leek", alice, true).setCategory(FRUIT);
		assertEquals(List.of("removed 3-4", "added 2-2"), list.take());
		c.get("Pear", alice, true).setCategory(VEG);
		assertEquals(List.of("removed 3-3", "added 3-4"), list.take());
		alice.rollback();
		assertEquals(List.of("[Fruit]", "Apple x3", "Pear x2", "[Veg]", "Leek x1"), entries(m));
		// Only the mirror check is wanted here; the events of the rollback are thrown away.
		list.take();
	}

	@Test
	void anItemWhoseLookupIsVetoedIsLeftOut() {
		// Every lookup of Leek throws VetoException, and every other key is looked up as usual.
		CatalogImpl<Product> c = new CatalogImpl<Product>(new CatalogIdentifier<Product>("vetoing")) {
			@Override
			public Product get(String key, DataBasket db, boolean forEdit) throws VetoException {
				if (key.equals("Leek"))
					throw new VetoException("Leek is hidden");
				return super.get(key, db, forEdit);
			}
		};
		// Leek is left out, and so is its Veg header because it has no other entry. Bread stays
		// hidden at zero.
		CountingStockListModel m = new CountingStockListModel((CountingStockImpl) larder(c), null, null, false);
		assertEquals(List.of("[Fruit]", "Apple x3", "Pear x2"), entries(m));
	}

	@Test
	void theNameFilterAndZerosChooseTheEntriesAndTheResultCountFollows() {
		// This constructor gives a flat list in name order that includes zero counts, so Bread x0
		// appears.
		CountingStockListModel m = new CountingStockListModel((CountingStockImpl) larder(Shelf.catalog()), null, null, true, false, null);
		m.addResultCountListener(counts::add);
		ListMirror list = new ListMirror(m);
		assertEquals(List.of("Apple x3", "Bread x0", "Leek x1", "Pear x2"), entries(m), "uncategorized, with zeros");

		// As with the table model, the filter change is reported as removing all four entries and
		// adding the two that remain.
		m.setModelFilter(s -> s.startsWith("B") || s.startsWith("L"));
		assertEquals(List.of("Bread x0", "Leek x1"), entries(m));
		assertEquals(List.of("removed 0-3", "added 0-1"), list.take());
		assertEquals(2, counts.get(counts.size() - 1));
		m.setModelFilter(null);
		assertEquals(4, counts.get(counts.size() - 1));
	}
}
