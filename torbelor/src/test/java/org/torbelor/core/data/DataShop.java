package org.torbelor.core.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.torbelor.core.Shop;
import org.torbelor.core.data.database.DatabaseConnection;
import org.torbelor.core.data.database.DefaultDatabaseConnection;
import org.torbelor.core.data.database.JavaDBEmbeddedTemplate;
import org.torbelor.core.data.database.PersistenceManager;
import org.torbelor.core.data.database.RecoveryConstructor;
import org.torbelor.core.data.events.CatalogChangeEvent;
import org.torbelor.core.data.events.CatalogChangeListener;
import org.torbelor.core.data.events.StockChangeEvent;
import org.torbelor.core.data.events.StockChangeListener;
import org.torbelor.core.data.events.VetoException;
import org.torbelor.core.data.interfaces.Categorizable;

/**
 * What the data tests share: sample items, a basket with a name, a listener that records events, and
 * the persistence set-up. Its main is another run of a shop, in its own JVM, that writes what the
 * data a test stored looks like after the restart.
 */
public class DataShop {

	// ///////////////////////////////////////////////////////
	// sample items
	// ///////////////////////////////////////////////////////

	/** A catalog item like the videoautomat's Video, with a category that can be changed. */
	public static class Video extends CatalogItemImpl implements Categorizable {

		private Category category;

		/**
		 * The annotation names m_sName as the stored value passed to this constructor when the
		 * item is read back.
		 */
		@RecoveryConstructor(parameters = "m_sName")
		public Video(String name) {
			super(name);
		}

		public Video(String name, Value value, Category category) {
			this(name, value, null, category);
		}

		public Video(String name, Value value, URI image, Category category) {
			super(name, value, image);
			this.category = category;
		}

		@Override
		protected CatalogItemImpl getShallowClone() {
			// The copy keeps name, value and category but not the image.
			return new Video(getName(), getValue(), null, category);
		}

		@Override
		public Category getCategory() {
			return category;
		}

		public void setCategory(Category category) {
			Category old = this.category;
			this.category = category;
			// Fires with the old and new category so listeners can tell what changed.
			firePropertyChange("category", old, category);
		}
	}

	/** A video whose copy is missing, like the videoautomat's Video. */
	public static class Uncopyable extends CatalogItemImpl {

		@RecoveryConstructor(parameters = "m_sName")
		public Uncopyable(String name) {
			super(name);
		}

		@Override
		protected CatalogItemImpl getShallowClone() {
			return null;
		}
	}

	/** A stock item like the videoautomat's VideoCassette, with a field that can be changed. */
	public static class Cassette extends StockItemImpl {

		private int rentDays;

		@RecoveryConstructor(parameters = "m_sName")
		public Cassette(String name) {
			super(name);
		}

		public Cassette(String name, int rentDays) {
			this(name);
			this.rentDays = rentDays;
		}

		public int getRentDays() {
			return rentDays;
		}

		public void setRentDays(int rentDays) {
			int old = this.rentDays;
			this.rentDays = rentDays;
			firePropertyChange("rentDays", old, rentDays);
		}
	}

	/** A basket whose name shows in the recorded events. */
	public static class Basket extends DataBasketImpl {

		private final String name;

		public Basket(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			// The Recorder writes this name after each event of the basket.
			return name;
		}
	}

	// ///////////////////////////////////////////////////////
	// events
	// ///////////////////////////////////////////////////////

	/**
	 * Records each event as "method key [count] [basket]"; vetoes removals or edits of the key set in
	 * vetoRemove or vetoEdit.
	 */
	public static class Recorder implements CatalogChangeListener, StockChangeListener {

		public final List<String> events = new ArrayList<String>();

		public String vetoRemove = null;

		public String vetoEdit = null;

		/** Returns the events recorded since the last call. */
		public List<String> take() {
			// The copy is taken before clearing, so the list returned does not change with later
			// events.
			List<String> rt = new ArrayList<String>(events);
			events.clear();
			return rt;
		}

		private void log(String method, CatalogChangeEvent e) {
			// The basket part is left out when the event has none, as for changes without a
			// basket.
			events.add(method + " " + e.getAffectedItem().getName() + (e.getBasket() == null ? "" : " " + e.getBasket()));
		}

		private void log(String method, StockChangeEvent e) {
			events.add(method + " " + e.getAffectedKey() + " " + e.countAffectedItems() + (e.getBasket() == null ? "" : " " + e.getBasket()));
		}

		public void addedCatalogItem(CatalogChangeEvent e) { log("addedCatalogItem", e); }
		public void commitedAddCatalogItem(CatalogChangeEvent e) { log("commitedAddCatalogItem", e); }
		public void rolledbackAddCatalogItem(CatalogChangeEvent e) { log("rolledbackAddCatalogItem", e); }
		public void canRemoveCatalogItem(CatalogChangeEvent e) throws VetoException {
			log("canRemoveCatalogItem", e);
			// A null vetoRemove vetoes nothing, since equals(null) is false.
			if (e.getAffectedItem().getName().equals(vetoRemove)) throw new VetoException("keep " + vetoRemove);
		}
		public void noRemoveCatalogItem(CatalogChangeEvent e) { log("noRemoveCatalogItem", e); }
		public void removedCatalogItem(CatalogChangeEvent e) { log("removedCatalogItem", e); }
		public void commitedRemoveCatalogItem(CatalogChangeEvent e) { log("commitedRemoveCatalogItem", e); }
		public void rolledbackRemoveCatalogItem(CatalogChangeEvent e) { log("rolledbackRemoveCatalogItem", e); }
		public void canEditCatalogItem(CatalogChangeEvent e) throws VetoException {
			log("canEditCatalogItem", e);
			if (e.getAffectedItem().getName().equals(vetoEdit)) throw new VetoException("keep " + vetoEdit);
		}
		public void noEditCatalogItem(CatalogChangeEvent e) { log("noEditCatalogItem", e); }
		public void editingCatalogItem(CatalogChangeEvent e) { log("editingCatalogItem", e); }
		public void commitEditCatalogItem(CatalogChangeEvent e) { log("commitEditCatalogItem", e); }
		public void rollbackEditCatalogItem(CatalogChangeEvent e) { log("rollbackEditCatalogItem", e); }

		public void addedStockItems(StockChangeEvent e) { log("addedStockItems", e); }
		public void commitAddStockItems(StockChangeEvent e) { log("commitAddStockItems", e); }
		public void rollbackAddStockItems(StockChangeEvent e) { log("rollbackAddStockItems", e); }
		public void canRemoveStockItems(StockChangeEvent e) throws VetoException {
			log("canRemoveStockItems", e);
			if (e.getAffectedKey().equals(vetoRemove)) throw new VetoException("keep " + vetoRemove);
		}
		public void noRemoveStockItems(StockChangeEvent e) { log("noRemoveStockItems", e); }
		public void removedStockItems(StockChangeEvent e) { log("removedStockItems", e); }
		public void commitRemoveStockItems(StockChangeEvent e) { log("commitRemoveStockItems", e); }
		public void rollbackRemoveStockItems(StockChangeEvent e) { log("rollbackRemoveStockItems", e); }
		public void canEditStockItems(StockChangeEvent e) throws VetoException {
			log("canEditStockItems", e);
			if (e.getAffectedKey().equals(vetoEdit)) throw new VetoException("keep " + vetoEdit);
		}
		public void noEditStockItems(StockChangeEvent e) { log("noEditStockItems", e); }
		public void editingStockItems(StockChangeEvent e) { log("editingStockItems", e); }
		public void commitEditStockItems(StockChangeEvent e) { log("commitEditStockItems", e); }
		public void rollbackEditStockItems(StockChangeEvent e) { log("rollbackEditStockItems", e); }
	}

	// ///////////////////////////////////////////////////////
	// persistence
	// ///////////////////////////////////////////////////////

	private static final File DIR = new File(System.getProperty("torbelor.database.folder", "target/test-database")).getParentFile();

	/** The other shop's settings: a copy of these, with the connection it is to use selected. */
	private static final File OTHER_PREFERENCES = new File(DIR, "data-shop.properties");

	/**
	 * Starts a shop on an emptied default database (Derby embedded).
	 */
	public static PersistenceManager start() {
		// The preferences file is deleted so the shop starts from its defaults; the
		// torbelor.preferences property has to be set, as new File(null) throws.
		new File(System.getProperty("torbelor.preferences")).delete();
		new Shop();
		PersistenceManager pm = PersistenceManager.getInstance();
		pm.setDatabaseConnection(DefaultDatabaseConnection.getInstance());
		// A failed open ends the test at once.
		assertTrue(pm.forceOpen());
		pm.clearDatabase();
		return pm;
	}

	/**
	 * Stops the shop.
	 */
	public static void stop() {
		PersistenceManager.getInstance().stopMTW();
		PersistenceManager.getInstance().close();
	}

	/**
	 * Closes the database and opens it again, so what is read next comes from the database, not from
	 * the persistence manager's cache.
	 */
	public static void reopen() {
		PersistenceManager pm = PersistenceManager.getInstance();
		pm.close();
		assertTrue(pm.forceOpen());
	}

	/**
	 * Selects, opens and empties a Derby embedded database of its own, in a folder of target.
	 */
	public static DatabaseConnection openEmbedded(String folder) {
		DatabaseConnection connection = new JavaDBEmbeddedTemplate().newInstance();
		// Starts from the template's settings and changes only the target, e.g. "data-counting"
		// becomes "target/data-counting" with the default folder.
		Map<String, String> data = connection.save();
		data.put("target", new File(DIR, folder).getPath());
		connection.recover(data);
		PersistenceManager pm = PersistenceManager.getInstance();
		// Registering the connection lets saveConnections write it to the preferences that
		// readAfterRestart copies.
		pm.registerConnection(connection);
		pm.setDatabaseConnection(connection);
		assertTrue(pm.forceOpen());
		pm.clearDatabase();
		return connection;
	}

	/**
	 * Closes the selected database (Derby embedded lets one JVM at a time use it) and has another
	 * run of the shop, in its own JVM, read it.
	 * 
	 * @param job what to read: "catalog", "counting" or "storing"
	 * @return the lines the other shop wrote
	 */
	public static List<String> readAfterRestart(String job) throws Exception {
		PersistenceManager pm = PersistenceManager.getInstance();
		// Writes the connections while the embedded one is selected, so the copy below selects it
		// for the other shop.
		pm.saveConnections();
		Files.copy(new File(System.getProperty("torbelor.preferences")).toPath(), OTHER_PREFERENCES.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Selecting the default connection only after the copy closes the embedded database here,
		// so the other JVM can open it.
		pm.setDatabaseConnection(DefaultDatabaseConnection.getInstance());
		File out = new File(DIR, "data-shop-" + job + ".txt");
		// A file left from an earlier run cannot be read as this run's output.
		out.delete();
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Same Java and class path as this run, with the copied settings.
		Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "-Dtorbelor.preferences=" + OTHER_PREFERENCES,
				DataShop.class.getName(), job, out.getPath()).inheritIO().start();
		// Fails if the other shop has not ended within 120 seconds, or if it exited with anything
		// but 0.
		assertTrue(process.waitFor(120, TimeUnit.SECONDS));
		assertEquals(0, process.exitValue());
		return Files.readAllLines(out.toPath());
	}

	/** The catalog all tests and the other shop use. */
	public static CatalogImpl<Video> videos() {
		// Each call makes a new catalog object for the same identifier "videos".
		return new CatalogImpl<Video>(new CatalogIdentifier<Video>("videos"));
	}

	/** A counting stock of the catalog. */
	public static CountingStockImpl<Cassette, Video> counting(String name, CatalogImpl<Video> videos) {
		return new CountingStockImpl<Cassette, Video>(new StockIdentifier<Cassette, Video>(name), videos);
	}

	/**
	 * Another run of the shop: reads the catalog "videos", the counting stock "automat" or the
	 * storing stock "alice" and writes one line per entry to the file given.
	 */
	public static void main(String[] args) throws IOException {
		// Any uncaught exception ends the JVM with 1, which readAfterRestart reports as a failure.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			e.printStackTrace();
			System.exit(1);
		});
		// The shop takes its settings from the torbelor.preferences file given on the command
		// line, so it opens the database the test selected.
		new Shop();
		List<String> lines = new ArrayList<String>();
		CatalogImpl<Video> videos = videos();
		try {
			switch (args[0]) {
			case "catalog":
				for (String key : videos.keySet(null)) {
					Video v = videos.get(key, null, false);
					lines.add(key + " " + v.getValue() + " " + v.getCategory());
				}
				break;
			case "counting":
				CountingStockImpl<Cassette, Video> automat = counting("automat", videos);
				for (String key : automat.keySet(null))
					lines.add(key + " " + automat.countItems(key, null));
				break;
			case "storing":
				StoringStockImpl<Cassette, Video> alice = new StoringStockImpl<Cassette, Video>("alice", videos, Cassette.class);
				for (Iterator<Cassette> it = alice.iterator(null, false); it.hasNext();) {
					Cassette c = it.next();
					lines.add(c.getName() + " " + c.getRentDays() + " " + c.getAssociatedItem(null).getValue());
				}
				break;
			default:
				throw new IllegalArgumentException(args[0]);
			}
		} catch (VetoException e) {
			// A veto while reading counts as a failure.
			throw new AssertionError(e);
		}
		// The output is written before the database is closed, and only if every read succeeded.
		Files.write(new File(args[1]).toPath(), lines);
		PersistenceManager.getInstance().stopMTW();
		PersistenceManager.getInstance().close();
		// Exits with 0 explicitly, the value readAfterRestart checks.
		System.exit(0);
	}
}
