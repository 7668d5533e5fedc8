/*
 * Checks a table model whose records each pair a catalog item with its count in a stock, read
 * through a basket. The descriptor turns a record into name, price and count. A Shelf.TableMirror
 * replays the model's table events and, on take(), checks the replayed copy against the model. The
 * first test follows additions, reservations, commits and rollbacks from two baskets. The second
 * checks that zero counts appear on request and that setData moves the model to a new stock.
 */
package org.torbelor.desktop;

import static org.junit.jupiter.api.Assertions.*;
import static org.torbelor.desktop.Shelf.FRUIT;
import static org.torbelor.desktop.Shelf.VEG;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.torbelor.core.data.CatalogImpl;
import org.torbelor.core.data.CountingStockImpl;
import org.torbelor.core.data.StockItemImpl;
import org.torbelor.desktop.Shelf.Basket;
import org.torbelor.desktop.Shelf.Product;
import org.torbelor.desktop.Shelf.TableMirror;
import org.torbelor.desktop.models.CountingStockTableModel;
import org.torbelor.desktop.teds.AbstractTableEntryDescriptor;

/**
 * A JTable's model over a counting stock, read by a descriptor as the videoautomat's
 * VideoCassetteCSTED reads it: one record per catalog item with its count.
 */
class CountingStockTableModelTest {

	/** Name, price and count, from the record's descriptor and count. */
	static final AbstractTableEntryDescriptor TED = new AbstractTableEntryDescriptor() {
		// getColumnCount returns this length, so 0 to 2 are the only indices.
		private final String[] names = { "Name", "Price", "Count" };

		public int getColumnCount() {
			return names.length;
		}

		public String getColumnName(int nIdx) {
			return names[nIdx];
		}

		@Override
		public Class<?> getColumnClass(int nIdx) {
			// The model passes these classes on, as the check on column 2 shows.
			return (nIdx == 0) ? String.class : (nIdx == 1) ? Double.class : Integer.class;
		}

		public Object getValueAt(Object oRecord, int nIdx) {
			CountingStockTableModel.Record r = (CountingStockTableModel.Record) oRecord;
			// The price needs the record's descriptor cast to Product. Any index past 1 gives the
			// count.
			return (nIdx == 0) ? r.getDescriptor().getName() : (nIdx == 1) ? (Object) ((Product) r.getDescriptor()).getPrice() : r.getCount();
		}
	};

	private final Basket alice = new Basket("alice");

	private final Basket bob = new Basket("bob");

	@BeforeAll
	static void start() {
		Shelf.start();
	}

	@AfterAll
	static void stop() {
		Shelf.stop();
	}

	/**
	 * Renders each row as "name price xcount", with the values taken through the descriptor.
	 */
	private static List<String> rows(CountingStockTableModel m) {
		List<String> rt = new ArrayList<String>();
		for (int row = 0; row < m.getRowCount(); row++)
			rt.add(m.getValueAt(row, 0) + " " + m.getValueAt(row, 1) + " x" + m.getValueAt(row, 2));
		return rt;
	}

	@Test
	void theTableCountsTheStockThroughItsBasketAndFollowsCommitsAndRollbacks() throws Exception {
		CatalogImpl<Product> c = Shelf.catalog(new Product("Pear", 1.2, FRUIT), new Product("Apple", 0.5, FRUIT), new Product("Leek", 2, VEG));
		CountingStockImpl<StockItemImpl, Product> s = Shelf.stock(c);
		s.add("Pear", 2, null);
		s.add("Leek", 1, null);
		// The false flag leaves out zero counts, so unstocked Apple has no row. The null
		// comparator gives name order.
		CountingStockTableModel m = new CountingStockTableModel(s, alice, null, false, TED);
		TableMirror table = new TableMirror(m);
		assertEquals(List.of("Leek 2.0 x1", "Pear 1.2 x2"), rows(m));
		assertEquals(Integer.class, m.getColumnClass(2));

		// Apple sorts first, so its row is inserted at 0.
		s.add("Apple", 5, alice);
		assertEquals(List.of("inserted 0-0"), table.take());
		// Pear stays in alice's view and its row at 2 is reported as updated, not deleted.
		s.remove("Pear", 1, bob);
		assertEquals(List.of("updated 2-2"), table.take(), "bob's removal reserves the item");
		alice.commit();
		bob.rollback();
		assertEquals(List.of("Apple 0.5 x5", "Leek 2.0 x1", "Pear 1.2 x2"), rows(m));
		// Only the mirror check is wanted; the events of the commit and rollback are discarded.
		table.take();

		// Leek's single unit goes, so its row at 1 is deleted, and the rollback brings it back.
		s.remove("Leek", 1, alice);
		assertEquals(List.of("deleted 1-1"), table.take());
		alice.rollback();
		assertEquals(List.of("inserted 1-1"), table.take());
		// Bob's addition sends nothing to alice's model until he commits. The commit then updates
		// Apple's row, making its count 5 + 1 = 6.
		s.add("Apple", 1, bob);
		assertEquals(List.of(), table.take());
		bob.commit();
		assertEquals(List.of("updated 0-0"), table.take());
		assertEquals(6, ((CountingStockTableModel.Record) m.getRecord(0)).getCount());
	}

	@Test
	void zerosAreShownOnRequestAndNewDataIsFollowedInsteadOfTheOld() {
		CatalogImpl<Product> c = Shelf.catalog(new Product("Pear", 1.2, FRUIT), new Product("Leek", 2, VEG));
		CountingStockImpl<StockItemImpl, Product> old = Shelf.stock(c);
		// The true flag shows zero counts, so both catalog items appear with x0.
		CountingStockTableModel m = new CountingStockTableModel(old, null, null, true, TED);
		TableMirror table = new TableMirror(m);
		assertEquals(List.of("Leek 2.0 x0", "Pear 1.2 x0"), rows(m));

		CountingStockImpl<StockItemImpl, Product> fresh = Shelf.stock(c);
		// After setData, the change to the old stock sends nothing. The change to the fresh stock
		// updates Pear, at row 1 after Leek.
		m.setData(fresh);
		old.add("Leek", 1, null);
		fresh.add("Pear", 3, null);
		assertEquals(List.of("all", "updated 1-1"), table.take());
		assertEquals(List.of("Leek 2.0 x0", "Pear 1.2 x3"), rows(m));
	}
}
