package org.torbelor.desktop.example;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.torbelor.core.Shop;
import org.torbelor.core.data.CatalogIdentifier;
import org.torbelor.core.data.CatalogImpl;
import org.torbelor.core.data.CatalogItemImpl;
import org.torbelor.core.data.Category;
import org.torbelor.core.data.CountingStockImpl;
import org.torbelor.core.data.DoubleValue;
import org.torbelor.core.data.StockIdentifier;
import org.torbelor.core.data.database.PersistenceManager;
import org.torbelor.core.data.database.RecoveryConstructor;
import org.torbelor.core.data.interfaces.CatalogItem;
import org.torbelor.core.data.interfaces.Categorizable;
import org.torbelor.core.data.interfaces.StockItem;
import org.torbelor.core.users.User;
import org.torbelor.core.users.UserManager;
import org.torbelor.desktop.Hint;
import org.torbelor.desktop.formsheets.MessageForm.MessageFormIcon;
import org.torbelor.desktop.models.CatalogTableModel;
import org.torbelor.desktop.models.CountingStockListModel;
import org.torbelor.desktop.models.UserListModel;
import org.torbelor.desktop.renderer.CatalogListViewRenderer;
import org.torbelor.desktop.renderer.CatalogListViewRenderer.ShadowStyle;
import org.torbelor.desktop.teds.AbstractTableEntryDescriptor;

/**
 * The Swing models of torbelor over stored data: a small grocery's catalog in a
 * {@link CatalogTableModel}, its counting stock in a {@link CountingStockListModel} drawn as shelf
 * cells by a {@link CatalogListViewRenderer}, its staff in a {@link UserListModel}, and a
 * {@link Hint} below them. The data is stored through the PersistenceManager in the selected
 * database (by default an embedded Derby database in ~/.torbelor/database; the system properties
 * <code>torbelor.database.folder</code> and <code>torbelor.preferences</code> point elsewhere) and
 * made on the first start only. The products have no pictures, so their image areas stay empty.
 */
public class DesktopExample {

	/**
	 * Both the price column and the shelf renderer format with this locale, so the two views show
	 * prices alike.
	 */
	private static final Locale LOCALE = Locale.GERMANY;

	/** A product of the grocery: name, price, category. */
	public static class Grocery extends CatalogItemImpl implements Categorizable {

		private Category category;

		/**
		 * The stored m_sName is passed here when a grocery is read back; this constructor leaves
		 * the category null.
		 */
		@RecoveryConstructor(parameters = "m_sName")
		public Grocery(String name) {
			super(name);
		}

		public Grocery(String name, double price, Category category) {
			// The price column casts the value back to DoubleValue, so a grocery's price must stay
			// a DoubleValue.
			super(name, new DoubleValue(price), null);
			this.category = category;
		}

		@Override
		protected CatalogItemImpl getShallowClone() {
			// The name constructor sets neither price nor category, so the clone copies both.
			Grocery g = new Grocery(getName());
			g.setValue(getValue());
			g.category = category;
			return g;
		}

		public Category getCategory() {
			return category;
		}
	}

	/** A member of the staff, in a department. */
	public static class Clerk extends User implements Categorizable {

		private Category department;

		@RecoveryConstructor(parameters = "m_sName")
		public Clerk(String name) {
			super(name);
		}

		public Clerk(String name, Category department) {
			this(name);
			this.department = department;
		}

		public Category getCategory() {
			return department;
		}
	}

	public static void main(String[] args) {
		new Shop();
		PersistenceManager pm = PersistenceManager.getInstance();
		// Without a database nothing is shown; the catalog, stock and staff all live there.
		if (!pm.forceOpen())
			throw new IllegalStateException("No database connection");
		// EXIT_ON_CLOSE ends the VM, so this hook is what closes the database; stopMTW is called
		// before close.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			pm.stopMTW();
			pm.close();
		}));

		// typed so that the stock is a CountingStock<StockItem, CatalogItem>, which the list model takes
		CatalogImpl<CatalogItem> catalog = new CatalogImpl<CatalogItem>(new CatalogIdentifier<CatalogItem>("desktop-example"));
		CountingStockImpl<StockItem, CatalogItem> stock = new CountingStockImpl<StockItem, CatalogItem>(
				new StockIdentifier<StockItem, CatalogItem>("desktop-example"), catalog);
		Category fruit = new Category("Fruit"), vegetables = new Category("Vegetables"), sales = new Category("Sales");
		// Each row is name, price, category, count; Plum has a count of 0 and Bread no category.
		Object[][] groceries = { { "Apple", 0.45, fruit, 12 }, { "Pear", 0.6, fruit, 7 }, { "Plum", 0.25, fruit, 0 },
				{ "Leek", 1.29, vegetables, 4 }, { "Carrot", 0.15, vegetables, 30 }, { "Bread", 2.55, null, 3 } };
		for (Object[] g : groceries) {
			// Only names not yet in the catalog are added, so later starts keep the stored catalog
			// and never add stock counts twice.
			if (!catalog.contains((String) g[0], null)) {
				// The literals box to Double and Integer, matching these casts.
				catalog.add(new Grocery((String) g[0], (Double) g[1], (Category) g[2]), null);
				stock.add((String) g[0], (Integer) g[3], null);
			}
		}
		// a user already stored is kept
		for (User u : new User[] { new Clerk("Anna", sales), new Clerk("Ben", sales), new Clerk("Clara", new Category("Office")),
				new User("Dave") })
			UserManager.getInstance().addUser(u);

		// All Swing components are built and shown on the event dispatch thread.
		SwingUtilities.invokeLater(() -> show(catalog, stock));
	}

	private static void show(CatalogImpl<CatalogItem> catalog, CountingStockImpl<StockItem, CatalogItem> stock) {
		// the catalog: name, price and count of each product
		String[] columns = { "Name", "Price", "In stock" };
		JTable table = new JTable(new CatalogTableModel(catalog, null, null, new AbstractTableEntryDescriptor() {
			public int getColumnCount() {
				return columns.length;
			}

			public String getColumnName(int nIdx) {
				return columns[nIdx];
			}

			public Object getValueAt(Object oRecord, int nIdx) {
				// The model's records are the catalog's items, and only Groceries are added to it;
				// any other item would fail this cast.
				Grocery g = (Grocery) oRecord;
				return switch (nIdx) {
				case 0 -> g.getName();
				case 1 -> NumberFormat.getCurrencyInstance(LOCALE).format(((DoubleValue) g.getValue()).getValue());
				// The count is read from the stock each time the cell is drawn.
				default -> stock.countItems(g.getName(), null);
				};
			}
		}));

		// the stock, as shelf cells of the products in stock, grouped by category
		JList<Object> shelf = new JList<Object>(new CountingStockListModel(stock, null, null, false));
		shelf.setCellRenderer(new CatalogListViewRenderer(ShadowStyle.BEHIND, LOCALE));

		// the staff, by department; the rows between the users are the department headers
		JList<Object> users = new JList<Object>(new UserListModel());
		DefaultListCellRenderer cells = new DefaultListCellRenderer();
		// Users are indented by four spaces beneath their department rows; every other value is
		// passed on as it is.
		users.setCellRenderer((list, value, index, selected, focus) -> cells.getListCellRendererComponent(list,
				(value instanceof User) ? "    " + ((User) value).getName() : value, index, selected, focus));

		// One row of three views, 6 pixels apart.
		JPanel views = new JPanel(new GridLayout(1, 3, 6, 0));
		views.add(titled(new JScrollPane(table), "Catalog"));
		views.add(titled(new JScrollPane(shelf), "Stock"));
		views.add(titled(new JScrollPane(users), "Staff"));
		JFrame frame = new JFrame("torbelor desktop example");
		frame.add(views, BorderLayout.CENTER);
		frame.add(new Hint(MessageFormIcon.INFORMATION, "Stored data", "Catalog, stock and staff are read from the database; "
				+ "the stock list shows the products in stock, grouped by category."), BorderLayout.SOUTH);
		// closing exits, and the shutdown hook closes the database
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(1100, 640);
		// Null centres the frame on the screen.
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

	private static JScrollPane titled(JScrollPane pane, String title) {
		pane.setBorder(BorderFactory.createTitledBorder(title));
		return pane;
	}
}
