/*
 * Checks a table model built from a catalog, an optional basket, an optional comparator and the
 * descriptor below. Most tests attach a Shelf.TableMirror, which replays the model's events onto
 * its own copy of the records. Each take() compares that copy with the model, so every asserted
 * event list is also shown to produce the model's current rows. Result counts arrive in the shared
 * counts list in order, and the tests read the last one. Shelf.start and Shelf.stop open and close
 * the persistence set-up once for the class.
 */
package org.torbelor.desktop;

import static org.junit.jupiter.api.Assertions.*;
import static org.torbelor.desktop.Shelf.FRUIT;
import static org.torbelor.desktop.Shelf.VEG;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.torbelor.core.data.CatalogImpl;
import org.torbelor.core.data.interfaces.CatalogItem;
import org.torbelor.desktop.Shelf.Basket;
import org.torbelor.desktop.Shelf.Product;
import org.torbelor.desktop.Shelf.TableMirror;
import org.torbelor.desktop.models.CatalogTableModel;
import org.torbelor.desktop.teds.AbstractTableEntryDescriptor;

/**
 * A JTable's model over a catalog seen through a data basket: its rows, the events it sends while
 * the catalog changes, its filter, order and result count.
 */
class CatalogTableModelTest {

	/** Name, price and category of a product. */
	static final AbstractTableEntryDescriptor TED = new AbstractTableEntryDescriptor() {
		// getColumnCount returns the length of this array, so 0 to 2 are the only column indices.
		private final String[] names = { "Name", "Price", "Category" };

		public int getColumnCount() {
			return names.length;
		}

		public String getColumnName(int nIdx) {
			return names[nIdx];
		}

		public Object getValueAt(Object oRecord, int nIdx) {
			Product p = (Product) oRecord;
			// Index 0 gives the name and 1 the price. Any other index gives the category name, so
			// the product must have a category.
			return (nIdx == 0) ? p.getName() : (nIdx == 1) ? (Object) p.getPrice() : p.getCategory().getCategoryName();
		}
	};

	/**
	 * Sorts by ascending price. Each item is cast to Product, so the catalog may hold only
	 * Products.
	 */
	private static final Comparator<CatalogItem> BY_PRICE = Comparator.comparingDouble(ci -> ((Product) ci).getPrice());

	/**
	 * Two baskets let one basket's uncommitted changes be checked from the other basket's view.
	 */
	private final Basket alice = new Basket("alice");

	private final Basket bob = new Basket("bob");

	/**
	 * Every result count the model reports, in the order it reports them.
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

	private static CatalogImpl<Product> fruitAndVeg() {
		// The products are added unsorted (Pear, Apple, Leek) and with no basket, so every basket
		// sees them and the tests can show the model's own order.
		return Shelf.catalog(new Product("Pear", 1.2, FRUIT), new Product("Apple", 0.5, FRUIT), new Product("Leek", 2, VEG));
	}

	/**
	 * Reads one column row by row through the model, so the values pass through the descriptor.
	 */
	private static List<Object> column(CatalogTableModel m, int col) {
		List<Object> rt = new ArrayList<Object>();
		for (int row = 0; row < m.getRowCount(); row++)
			rt.add(m.getValueAt(row, col));
		return rt;
	}

	// ///////////////////////////////////////////////////////
	// the job
	// ///////////////////////////////////////////////////////

	@Test
	void theTableShowsTheCatalogThroughItsBasketAndFollowsCommitsAndRollbacks() throws Exception {
		CatalogImpl<Product> c = fruitAndVeg();
		// With a null comparator the rows come in name order: Apple, Leek, Pear.
		CatalogTableModel m = new CatalogTableModel(c, alice, null, TED);
		m.addResultCountListener(counts::add);
		TableMirror table = new TableMirror(m);
		assertEquals(List.of("Name", "Price", "Category"), List.of(m.getColumnName(0), m.getColumnName(1), m.getColumnName(2)));
		assertEquals(List.of("Apple", "Leek", "Pear"), column(m, 0));
		assertEquals(List.of(0.5, 2.0, 1.2), column(m, 1));

		// Kiwi sorts between Apple and Leek, at index 1.
		c.add(new Product("Kiwi", 0.3, FRUIT), alice);
		assertEquals(List.of("inserted 1-1"), table.take());
		alice.commit();
		assertEquals(List.of(), table.take(), "alice's commit changes nothing she saw");

		// Once committed, Fig sorts to index 1 in Apple, Fig, Kiwi, Leek, Pear.
		c.add(new Product("Fig", 3, FRUIT), bob);
		assertEquals(List.of(), table.take(), "bob's addition is his until committed");
		bob.commit();
		assertEquals(List.of("inserted 1-1"), table.take());

		// Date also lands at index 1. The rollback takes it out again, so its insert and delete
		// reach the mirror in that order.
		c.add(new Product("Date", 4, FRUIT), alice);
		alice.rollback();
		assertEquals(List.of("inserted 1-1", "deleted 1-1"), table.take());

		// Leek is at index 3, and it disappears even from alice's view while bob holds its
		// removal.
		c.remove("Leek", bob);
		assertEquals(List.of("deleted 3-3"), table.take(), "a removal hides the item from every basket");
		bob.rollback();
		assertEquals(List.of("inserted 3-3"), table.take());
		assertEquals(List.of("Apple", "Fig", "Kiwi", "Leek", "Pear"), column(m, 0));
		// The five rows Apple, Fig, Kiwi, Leek and Pear.
		assertEquals(5, counts.get(counts.size() - 1));
	}

	// ///////////////////////////////////////////////////////
	// the rules
	// ///////////////////////////////////////////////////////

	@Test
	void aFilterAndAComparatorChooseAndOrderTheRowsAndTheResultCountFollows() {
		// With no basket and BY_PRICE the rows are Apple 0.5, Pear 1.2, Leek 2.
		CatalogTableModel m = new CatalogTableModel(fruitAndVeg(), null, BY_PRICE, TED);
		m.addResultCountListener(counts::add);
		TableMirror table = new TableMirror(m);
		assertEquals(List.of("Apple", "Pear", "Leek"), column(m, 0));

		// The filter takes away Apple, the one name that is not four letters long. The model
		// reports this as removing all three rows and inserting the two that remain, not as one
		// deletion.
		m.setModelFilter(s -> s.length() == 4);
		assertEquals(List.of("Pear", "Leek"), column(m, 0));
		assertEquals(List.of("deleted 0-2", "inserted 0-1"), table.take());
		assertEquals(2, counts.get(counts.size() - 1));

		m.setModelFilter(null);
		assertEquals(3, m.getRowCount());
		assertEquals(3, counts.get(counts.size() - 1));
	}

	@Test
	void anEditInTheOwnBasketMovesTheRowAndOneInAnotherHidesItUntilItEnds() throws Exception {
		CatalogImpl<Product> c = fruitAndVeg();
		CatalogTableModel m = new CatalogTableModel(c, alice, BY_PRICE, TED);
		TableMirror table = new TableMirror(m);

		// Apple is taken for editing in alice's own basket. Its new price of 5 moves it from first
		// to last, and one update covers rows 0 to 2.
		Product apple = c.get("Apple", alice, true);
		apple.setPrice(5);
		assertEquals(List.of("Pear", "Leek", "Apple"), column(m, 0));
		assertEquals(List.of("updated 0-2"), table.take(), "the rows between the old and the new place");
		alice.commit();
		assertEquals(List.of(), table.take());

		// Leek is at index 1 (Pear 1.2, Leek 2, Apple 5). While bob edits it, alice's model hides
		// it. After his commit, the price of 0.1 puts it first.
		c.get("Leek", bob, true).setPrice(0.1);
		assertEquals(List.of("deleted 1-1"), table.take());
		bob.commit();
		assertEquals(List.of("inserted 0-0"), table.take());
		assertEquals(List.of("Leek", "Pear", "Apple"), column(m, 0));

		// Pear is at index 1 of Leek, Pear, Apple, and bob's rollback puts it back in the same
		// place.
		c.get("Pear", bob, true).setPrice(9);
		bob.rollback();
		assertEquals(List.of("deleted 1-1", "inserted 1-1"), table.take());
	}

	@Test
	void newDataReplacesAllRows() {
		CatalogTableModel m = new CatalogTableModel(fruitAndVeg(), null, null, TED);
		TableMirror table = new TableMirror(m);

		// A new catalog is reported as one whole-table event, which the mirror writes down as
		// "all".
		m.setData(Shelf.catalog(new Product("Plum", 1, FRUIT)));
		assertEquals(List.of("all"), table.take());
		assertEquals(List.of("Plum"), column(m, 0));
		// An argument that is not a catalog throws, and the rows from the previous call stay.
		assertThrows(ClassCastException.class, () -> m.setData("no catalog"));
		assertEquals(List.of("Plum"), column(m, 0));
	}

	@Test
	void aModelNobodyListensToReadsTheCatalogAfresh() {
		CatalogImpl<Product> c = fruitAndVeg();
		CatalogTableModel m = new CatalogTableModel(c, null, null, TED);
		// Bean is added after the model exists. No listener is attached, and the next read still
		// includes it.
		c.add(new Product("Bean", 1, VEG), null);
		assertEquals(List.of("Apple", "Bean", "Leek", "Pear"), column(m, 0));
		// Index 4 is one past the four rows and -1 is before them. Both give null instead of
		// throwing.
		assertNull(m.getRecord(4));
		assertNull(m.getRecord(-1));
	}
}
