package org.torbelor.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.torbelor.core.Shop;
import org.torbelor.core.data.CatalogIdentifier;
import org.torbelor.core.data.CatalogImpl;
import org.torbelor.core.data.CatalogItemImpl;
import org.torbelor.core.data.Category;
import org.torbelor.core.data.CountingStockImpl;
import org.torbelor.core.data.DataBasketImpl;
import org.torbelor.core.data.DoubleValue;
import org.torbelor.core.data.StockIdentifier;
import org.torbelor.core.data.StockItemImpl;
import org.torbelor.core.data.Value;
import org.torbelor.core.data.database.DefaultDatabaseConnection;
import org.torbelor.core.data.database.PersistenceManager;
import org.torbelor.core.data.database.RecoveryConstructor;
import org.torbelor.core.data.interfaces.Categorizable;
import org.torbelor.core.data.interfaces.SpItem;
import org.torbelor.desktop.models.AbstractTableModel;
import org.torbelor.desktop.models.CountingStockListModel.CountingStockListItem;
import org.torbelor.desktop.models.CountingStockTableModel.Record;
import org.torbelor.desktop.renderer.AbstractListViewRenderer.CategoryItem;

/**
 * What the desktop tests share: products in categories, a basket with a name, the persistence
 * set-up, and mirrors that rebuild a model from its events alone.
 */
public class Shelf {

	public static final Category FRUIT = new Category("Fruit");

	public static final Category VEG = new Category("Veg");

	/** A catalog item with a category, both of which can be changed. */
	public static class Product extends CatalogItemImpl implements Categorizable {

		private Category category;

		@RecoveryConstructor(parameters = "m_sName")
		public Product(String name) {
			super(name);
		}

		public Product(String name, double price, Category category) {
			super(name, new DoubleValue(price), null);
			this.category = category;
		}

		/**
		 * The category is copied so that an edited copy starts in the same category as the item it
		 * stands for.
		 */
		@Override
		protected CatalogItemImpl getShallowClone() {
			Product p = new Product(getName());
			p.setValue(getValue());
			p.category = category;
			return p;
		}

		@Override
		public Category getCategory() {
			return category;
		}

		public void setCategory(Category category) {
			Category old = this.category;
			this.category = category;
			// The property change lets listeners see that the item moved to another category.
			firePropertyChange("category", old, category);
		}

		public void setPrice(double price) {
			setValue(new DoubleValue(price));
		}

		/**
		 * Holds only for a value set as a DoubleValue.
		 */
		public double getPrice() {
			Value v = getValue();
			return ((DoubleValue) v).getValue();
		}
	}

	/** A basket that shows its name. */
	public static class Basket extends DataBasketImpl {

		private final String name;

		public Basket(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * One counter for catalogs and stocks gives each a name used once in a run, so tests never
	 * share one.
	 */
	private static int catalogs = 0;

	/**
	 * Starts a shop on an emptied default database (Derby embedded).
	 */
	public static void start() {
		new File(System.getProperty("torbelor.preferences")).delete();
		new Shop();
		PersistenceManager pm = PersistenceManager.getInstance();
		pm.setDatabaseConnection(DefaultDatabaseConnection.getInstance());
		// Must succeed before clearing, which needs an open database.
		assertTrue(pm.forceOpen());
		pm.clearDatabase();
	}

	public static void stop() {
		// The worker thread is stopped before the connection it uses is closed.
		PersistenceManager.getInstance().stopMTW();
		PersistenceManager.getInstance().close();
	}

	/**
	 * A new empty catalog holding the given products, added without a basket.
	 */
	public static CatalogImpl<Product> catalog(Product... products) {
		CatalogImpl<Product> c = new CatalogImpl<Product>(new CatalogIdentifier<Product>("shelf" + (++catalogs)));
		for (Product p : products)
			c.add(p, null);
		return c;
	}

	/**
	 * A new empty counting stock of the catalog.
	 */
	public static CountingStockImpl<StockItemImpl, Product> stock(CatalogImpl<Product> catalog) {
		return new CountingStockImpl<StockItemImpl, Product>(new StockIdentifier<StockItemImpl, Product>("stock" + (++catalogs)), catalog);
	}

	/**
	 * Keeps a copy of a list model's entries by applying the model's events to it, and writes the
	 * events down as "added 1-2", "removed 3-3", "changed 0-4". A model whose events describe its
	 * changes keeps the copy equal to itself.
	 */
	public static class ListMirror implements ListDataListener {

		public final List<Object> rows = new ArrayList<Object>();

		public final List<String> events = new ArrayList<String>();

		private final ListModel<?> model;

		/**
		 * The copy is taken before listening, so it starts equal to the model.
		 */
		public ListMirror(ListModel<?> model) {
			this.model = model;
			for (int i = 0; i < model.getSize(); i++)
				rows.add(model.getElementAt(i));
			model.addListDataListener(this);
		}

		/** Returns the events since the last call, after checking the copy against the model. */
		public List<String> take() {
			List<Object> now = new ArrayList<Object>();
			for (int i = 0; i < model.getSize(); i++)
				now.add(model.getElementAt(i));
			// Compared as text, so entries that look alike match even where they are different
			// objects.
			assertEquals(text(now), text(rows), "the events describe the model");
			List<String> rt = new ArrayList<String>(events);
			events.clear();
			return rt;
		}

		/**
		 * Rows are read from the model after the change, in ascending order, so each index is
		 * already right.
		 */
		public void intervalAdded(ListDataEvent e) {
			events.add("added " + e.getIndex0() + "-" + e.getIndex1());
			for (int i = e.getIndex0(); i <= e.getIndex1(); i++)
				rows.add(i, model.getElementAt(i));
		}

		public void intervalRemoved(ListDataEvent e) {
			events.add("removed " + e.getIndex0() + "-" + e.getIndex1());
			// Removed from the high end so earlier removals don't shift later indices: 3-4 removes
			// 4, then 3.
			for (int i = e.getIndex1(); i >= e.getIndex0(); i--)
				rows.remove(i);
		}

		public void contentsChanged(ListDataEvent e) {
			events.add("changed " + e.getIndex0() + "-" + e.getIndex1());
			for (int i = e.getIndex0(); i <= e.getIndex1(); i++)
				rows.set(i, model.getElementAt(i));
		}
	}

	/**
	 * The same for a table model's records, writing "inserted 1-1", "deleted 2-2", "updated 0-3",
	 * "all".
	 */
	public static class TableMirror implements TableModelListener {

		public final List<Object> rows = new ArrayList<Object>();

		public final List<String> events = new ArrayList<String>();

		private final AbstractTableModel model;

		public TableMirror(AbstractTableModel model) {
			this.model = model;
			rows.addAll(records());
			model.addTableModelListener(this);
		}

		private List<Object> records() {
			List<Object> rt = new ArrayList<Object>();
			for (int i = 0; i < model.getRowCount(); i++)
				rt.add(model.getRecord(i));
			return rt;
		}

		public List<String> take() {
			assertEquals(text(records()), text(rows), "the events describe the model");
			List<String> rt = new ArrayList<String>(events);
			events.clear();
			return rt;
		}

		public void tableChanged(TableModelEvent e) {
			// Header-row events change the columns, not the records.
			if (e.getFirstRow() == TableModelEvent.HEADER_ROW)
				return;
			// A last row of Integer.MAX_VALUE means all data changed, so the copy is rebuilt from
			// the model.
			if (e.getLastRow() == Integer.MAX_VALUE) {
				events.add("all");
				rows.clear();
				rows.addAll(records());
				return;
			}
			switch (e.getType()) {
			case TableModelEvent.INSERT:
				events.add("inserted " + e.getFirstRow() + "-" + e.getLastRow());
				for (int i = e.getFirstRow(); i <= e.getLastRow(); i++)
					rows.add(i, model.getRecord(i));
				break;
			case TableModelEvent.DELETE:
				events.add("deleted " + e.getFirstRow() + "-" + e.getLastRow());
				for (int i = e.getLastRow(); i >= e.getFirstRow(); i--)
					rows.remove(i);
				break;
			// Updates and any other type replace the rows in place.
			default:
				events.add("updated " + e.getFirstRow() + "-" + e.getLastRow());
				for (int i = e.getFirstRow(); i <= e.getLastRow(); i++)
					rows.set(i, model.getRecord(i));
			}
		}
	}

	/**
	 * The entries as text: "[Fruit]" for a category header, "name x3" for a counted entry, the
	 * name of catalog items and users.
	 */
	public static List<String> text(List<?> entries) {
		List<String> rt = new ArrayList<String>();
		for (Object o : entries)
			rt.add(text(o));
		return rt;
	}

	public static String text(Object o) {
		if (o instanceof CategoryItem)
			return "[" + ((CategoryItem) o).category.getCategoryName() + "]";
		if (o instanceof CountingStockListItem)
			return ((CountingStockListItem) o).getCatalogItem().getName() + " x" + ((CountingStockListItem) o).getCount();
		if (o instanceof Record)
			return ((Record) o).getDescriptor().getName() + " x" + ((Record) o).getCount();
		if (o instanceof SpItem)
			return ((SpItem) o).getName();
		// Baskets show their names through toString, and null shows as "null".
		return String.valueOf(o);
	}
}
