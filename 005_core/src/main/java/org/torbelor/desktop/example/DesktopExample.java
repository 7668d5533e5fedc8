package org.torbelor.desktop.example;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.torbelor.core.Shop;
import org.torbelor.core.data.AbstractCurrency;
import org.torbelor.core.data.CatalogIdentifier;
import org.torbelor.core.data.CatalogImpl;
import org.torbelor.core.data.CatalogItemImpl;
import org.torbelor.core.data.Category;
import org.torbelor.core.data.CountingStockImpl;
import org.torbelor.core.data.DataBasketImpl;
import org.torbelor.core.data.DoubleValue;
import org.torbelor.core.data.IntegerValue;
import org.torbelor.core.data.StockIdentifier;
import org.torbelor.core.data.StockItemImpl;
import org.torbelor.core.data.database.PersistenceManager;
import org.torbelor.core.data.database.RecoveryConstructor;
import org.torbelor.core.data.interfaces.Categorizable;
import org.torbelor.core.users.User;
import org.torbelor.core.users.UserManager;
import org.torbelor.desktop.Hint;
import org.torbelor.desktop.formsheets.MessageForm.MessageFormIcon;
import org.torbelor.desktop.models.CatalogTableModel;
import org.torbelor.desktop.models.CountingStockListModel;
import org.torbelor.desktop.models.ModelFilter;
import org.torbelor.desktop.models.UserListModel;
import org.torbelor.desktop.renderer.AbstractListViewRenderer.CategoryItem;
import org.torbelor.desktop.renderer.CatalogListViewRenderer;
import org.torbelor.desktop.renderer.CatalogListViewRenderer.ShadowStyle;
import org.torbelor.desktop.teds.AbstractTableEntryDescriptor;

/**
 * A small grocery shown with the Swing part of torbelor: its catalog in a table, its stock as
 * shelf cells grouped by category, its staff in a list, and a hint at the bottom. The data is
 * stored through the PersistenceManager in the selected database (by default an embedded Derby
 * database in ~/.torbelor/database; the system properties <code>torbelor.database.folder</code>
 * and <code>torbelor.preferences</code> point elsewhere), and made on the first start only.
 * <p>
 * The filter field filters all three views by name. "Deliver" adds two kiwis through the
 * window's data basket: the table and the shelf show them at once, other baskets only after
 * "Commit"; "Roll back" takes them out again. The products have no pictures, so their image areas
 * stay empty.
 */
public class DesktopExample {

	private static final Locale LOCALE = Locale.GERMANY;

	private static final Category FRUIT = new Category("Fruit");

	private static final Category VEGETABLES = new Category("Vegetables");

	/** A product of the grocery: name, price, category. */
	public static class Grocery extends CatalogItemImpl implements Categorizable {

		private Category category;

		@RecoveryConstructor(parameters = "m_sName")
		public Grocery(String name) {
			super(name);
		}

		public Grocery(String name, double price, Category category) {
			super(name, new DoubleValue(price), null);
			this.category = category;
		}

		@Override
		protected CatalogItemImpl getShallowClone() {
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

	/** Name, category, price and count of a product. */
	private static class GroceryTED extends AbstractTableEntryDescriptor {

		private final String[] names = { "Name", "Category", "Price", "In stock" };

		private final CountingStockImpl<StockItemImpl, Grocery> stock;

		private final DataBasketImpl db;

		GroceryTED(CountingStockImpl<StockItemImpl, Grocery> stock, DataBasketImpl db) {
			this.stock = stock;
			this.db = db;
		}

		public int getColumnCount() {
			return names.length;
		}

		public String getColumnName(int nIdx) {
			return names[nIdx];
		}

		@Override
		public Class<?> getColumnClass(int nIdx) {
			return (nIdx == 3) ? Integer.class : String.class;
		}

		public Object getValueAt(Object oRecord, int nIdx) {
			Grocery g = (Grocery) oRecord;
			switch (nIdx) {
			case 0:
				return g.getName();
			case 1:
				return (g.getCategory() == null) ? "" : g.getCategory().getCategoryName();
			case 2:
				return AbstractCurrency.format(NumberFormat.getCurrencyInstance(LOCALE),
						new IntegerValue(((DoubleValue) g.getValue()).getValue() * 100));
			default:
				return stock.countItems(g.getName(), db);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		new Shop();
		PersistenceManager pm = PersistenceManager.getInstance();
		if (!pm.forceOpen()) {
			System.err.println("No database connection");
			System.exit(1);
		}

		CatalogImpl<Grocery> catalog = new CatalogImpl<Grocery>(new CatalogIdentifier<Grocery>("desktop-example"));
		CountingStockImpl<StockItemImpl, Grocery> stock = new CountingStockImpl<StockItemImpl, Grocery>(
				new StockIdentifier<StockItemImpl, Grocery>("desktop-example"), catalog);
		Object[][] groceries = { { "Apple", 0.45, FRUIT, 12 }, { "Pear", 0.6, FRUIT, 7 }, { "Plum", 0.25, FRUIT, 0 },
				{ "Leek", 1.29, VEGETABLES, 4 }, { "Carrot", 0.15, VEGETABLES, 30 }, { "Bread", 2.55, null, 3 },
				{ "Kiwi", 0.35, FRUIT, 0 } };
		for (Object[] g : groceries) {
			String name = (String) g[0];
			if (!catalog.contains(name, null)) {
				catalog.add(new Grocery(name, (Double) g[1], (Category) g[2]), null);
				if ((Integer) g[3] > 0)
					stock.add(name, (Integer) g[3], null);
			}
		}
		UserManager um = UserManager.getInstance();
		um.addUser(new Clerk("Anna", new Category("Sales")));
		um.addUser(new Clerk("Ben", new Category("Sales")));
		um.addUser(new Clerk("Clara", new Category("Office")));
		um.addUser(new User("Dave"));

		SwingUtilities.invokeLater(() -> show(catalog, stock, um));
	}

	private static void show(CatalogImpl<Grocery> catalog, CountingStockImpl<StockItemImpl, Grocery> stock, UserManager um) {
		DataBasketImpl db = new DataBasketImpl();
		JFrame frame = new JFrame("torbelor desktop example");
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				db.rollback();
				PersistenceManager.getInstance().stopMTW();
				PersistenceManager.getInstance().close();
				System.exit(0);
			}
		});

		// the catalog
		CatalogTableModel tableModel = new CatalogTableModel(catalog, db, null, new GroceryTED(stock, db));
		JTable table = new JTable(tableModel);
		JLabel found = new JLabel();
		tableModel.addResultCountListener(count -> found.setText(count + " products"));
		JScrollPane tablePane = new JScrollPane(table);
		tablePane.setBorder(BorderFactory.createTitledBorder("Catalog"));

		// the stock, as shelf cells
		CountingStockListModel shelfModel = new CountingStockListModel((CountingStockImpl) stock, db, null, false);
		JList<Object> shelf = new JList<Object>(shelfModel);
		shelf.setCellRenderer(new CatalogListViewRenderer(ShadowStyle.BEHIND, LOCALE));
		// the table's column "In stock" changes with the shelf
		shelfModel.addListDataListener(new ListDataListener() {
			public void intervalAdded(ListDataEvent e) {
				table.repaint();
			}

			public void intervalRemoved(ListDataEvent e) {
				table.repaint();
			}

			public void contentsChanged(ListDataEvent e) {
				table.repaint();
			}
		});
		JScrollPane shelfPane = new JScrollPane(shelf);
		shelfPane.setBorder(BorderFactory.createTitledBorder("Stock"));

		// the staff
		UserListModel userModel = new UserListModel(um);
		JList<Object> users = new JList<Object>(userModel);
		users.setCellRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				boolean header = value instanceof CategoryItem;
				Object text = header ? value : "    " + ((User) value).getName();
				Component c = super.getListCellRendererComponent(list, text, index, isSelected && !header, cellHasFocus);
				c.setFont(c.getFont().deriveFont(header ? Font.BOLD : Font.PLAIN));
				return c;
			}
		});
		JScrollPane userPane = new JScrollPane(users);
		userPane.setBorder(BorderFactory.createTitledBorder("Staff"));

		// filter and basket
		JTextField filter = new JTextField(12);
		filter.getDocument().addDocumentListener(new DocumentListener() {
			private void changed() {
				String text = filter.getText().toLowerCase();
				ModelFilter mf = text.isEmpty() ? null : s -> s.toLowerCase().contains(text);
				tableModel.setModelFilter(mf);
				shelfModel.setModelFilter(mf);
				userModel.setModelFilter(mf);
			}

			public void insertUpdate(DocumentEvent e) {
				changed();
			}

			public void removeUpdate(DocumentEvent e) {
				changed();
			}

			public void changedUpdate(DocumentEvent e) {
				changed();
			}
		});
		JButton deliver = new JButton("Deliver 2 kiwis");
		deliver.addActionListener(e -> stock.add("Kiwi", 2, db));
		JButton commit = new JButton("Commit");
		commit.addActionListener(e -> db.commit());
		JButton rollback = new JButton("Roll back");
		rollback.addActionListener(e -> db.rollback());
		JPanel tools = new JPanel(new FlowLayout(FlowLayout.LEFT));
		tools.add(new JLabel("Filter:"));
		tools.add(filter);
		tools.add(found);
		tools.add(deliver);
		tools.add(commit);
		tools.add(rollback);

		JPanel views = new JPanel(new GridLayout(1, 3, 6, 0));
		views.add(tablePane);
		views.add(shelfPane);
		views.add(userPane);

		JPanel content = new JPanel(new BorderLayout());
		content.add(tools, BorderLayout.NORTH);
		content.add(views, BorderLayout.CENTER);
		Hint hint = new Hint(MessageFormIcon.INFORMATION, "Welcome",
				"Type into the filter to narrow all three views; deliver kiwis, then commit or roll back.", 30000);
		content.add(hint, BorderLayout.SOUTH);
		frame.setContentPane(content);
		frame.setSize(new Dimension(1100, 640));
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		hint.startCloseTimer();
		found.setText(tableModel.getRowCount() + " products");
	}
}
