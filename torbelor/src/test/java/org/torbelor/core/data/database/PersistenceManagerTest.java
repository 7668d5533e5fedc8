/*
 * Runs the persistence manager end to end, with one static PersistenceManager shared by every
 * test. Each database test first empties a connection and saves it into the preferences. It then
 * starts OtherShop in a second JVM on a copy of those preferences and waits for it to exit with 0.
 * Finally it reopens the connection here and reads back the objects, list, map and table schema
 * the other JVM wrote. The Derby network server is started by whichever test needs it first and
 * shut down in stop. The last test works on lists and maps on the default connection inside this
 * JVM.
 */
package org.torbelor.core.data.database;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.derby.drda.NetworkServerControl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.torbelor.core.Shop;
import org.torbelor.core.data.PersistentList;
import org.torbelor.core.data.PersistentMap;
import org.torbelor.core.data.database.OtherShop.Video;

/**
 * Objects, lists and maps written by one run of a shop are read back by the next, on each kind of
 * database; a change made by another shop reaches the lists that show it.
 */
class PersistenceManagerTest {

	/**
	 * Parent of the configured database folder; the test databases, the server database and the
	 * other shop's preferences copy are all placed there.
	 */
	private static final File DIR = new File(System.getProperty("torbelor.database.folder")).getParentFile();

	/** The other shop's settings: a copy of these, with the connection it is to use selected. */
	private static final File OTHER_PREFERENCES = new File(DIR, "other-shop.properties");

	/**
	 * Obtained once in start after the Shop exists; every helper and test goes through this
	 * instance.
	 */
	private static PersistenceManager pm;

	/**
	 * Stays null until networkServerConnection first runs; stop shuts it down only if it was
	 * started.
	 */
	private static NetworkServerControl server;

	/**
	 * Picked once, when the server is started, and reused in the client connection's target
	 * string.
	 */
	private static int serverPort;

	/**
	 * The preferences file is deleted so the run begins with no saved connections, and the worker
	 * interval is lowered before new Shop() and getInstance() run.
	 */
	@BeforeAll
	static void start() throws Exception {
		new File(System.getProperty("torbelor.preferences")).delete();
		PersistenceManager.MODIFICATION_TRIGGER_WORKER_INTERVAL = 300;
		new Shop();
		pm = PersistenceManager.getInstance();
	}

	/**
	 * The modification worker is stopped before the manager is closed, then the network server, if
	 * any.
	 */
	@AfterAll
	static void stop() throws Exception {
		pm.stopMTW();
		pm.close();
		if (server != null) {
			server.shutdown();
		}
	}

	/**
	 * Configures a template's fresh connection by a round trip through its settings map: save()
	 * yields the settings, one entry is overwritten, recover() applies them. For example, key
	 * "target" with a file path selects where embedded Derby or SQLite keeps its data.
	 */
	private static DatabaseConnection connection(DatabaseConnectionTemplate template, String key, String value) {
		DatabaseConnection connection = template.newInstance();
		Map<String, String> data = connection.save();
		data.put(key, value);
		connection.recover(data);
		return connection;
	}

	/**
	 * Starts the Derby network server on the first call only, then returns a client connection to
	 * it.
	 */
	private static DatabaseConnection networkServerConnection() throws Exception {
		if (server == null) {
			// Port 0 lets the system choose a free port; the socket is closed again so the server
			// can bind that port.
			try (ServerSocket socket = new ServerSocket(0)) {
				serverPort = socket.getLocalPort();
			}
			server = new NetworkServerControl(InetAddress.getByName("localhost"), serverPort);
			server.start(null);
			// Pings up to 50 times with 100 ms pauses, about five seconds, until the server
			// answers; after the 50th failure the loop simply ends.
			for (int i = 0; i < 50; i++) {
				try {
					server.ping();
					break;
				} catch (Exception notYet) {
					Thread.sleep(100);
				}
			}
		}
		// The target has the form "localhost:<port>/<absolute path>", naming the server-shop
		// database beside the other test data.
		return connection(new JavaDBClientTemplate(), "target", "localhost:" + serverPort + "/" + new File(DIR, "server-shop").getAbsolutePath());
	}

	/** Another run of the shop, in its own JVM, on the connection handed over. */
	private static void otherShop(String job) throws Exception {
		// Uses the java binary and class path of this JVM, so the child sees the same classes;
		// only the preferences property and the job argument differ.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
				"-Dtorbelor.preferences=" + OTHER_PREFERENCES, OtherShop.class.getName(), job)
				.inheritIO().start();
		// Waits at most 120 seconds; a child still running by then fails the assertion.
		assertTrue(process.waitFor(120, TimeUnit.SECONDS));
		assertEquals(0, process.exitValue());
	}

	/** Empties the database of the connection, which the other shop then uses, while this one is elsewhere. */
	private static void handOver(DatabaseConnection connection) {
		// Registering makes saveConnections write this connection into the preferences. It is then
		// selected, emptied and saved, and only after that are the preferences copied, so the copy
		// contains the connection as selected. Switching back to the default connection leaves the
		// database to the other JVM while it runs.
		pm.registerConnection(connection);
		open(connection);
		pm.clearDatabase();
		pm.saveConnections();
		try {
			Files.copy(new File(System.getProperty("torbelor.preferences")).toPath(), OTHER_PREFERENCES.toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			// Rethrown unchecked because handOver declares no exceptions.
			throw new RuntimeException(e);
		}
		pm.setDatabaseConnection(DefaultDatabaseConnection.getInstance());
	}

	/** Selects and opens the connection; the modification worker may open it first. */
	private static void open(DatabaseConnection connection) {
		pm.setDatabaseConnection(connection);
		pm.forceOpen();
		// A connection that cannot be opened stops the test here rather than at the first read.
		assertTrue(pm.isOpen());
	}

	/**
	 * Collects names in iteration order, so assertions on the result check order and duplicates as
	 * well as content.
	 */
	private static List<String> names(Iterable<Video> videos) {
		List<String> names = new ArrayList<String>();
		videos.forEach(video -> names.add(video.m_sName));
		return names;
	}

	/**
	 * Runs the other JVM's "write" job on an emptied database, then reopens the connection and
	 * checks what it left there: one object with its fields and reference, one missing object, a
	 * list, a map and the table schema.
	 */
	private static void dataComesBackAfterARestart(DatabaseConnection connection) throws Exception {
		handOver(connection);
		otherShop("write");
		open(connection);

		Video alien = pm.recover(Video.class, "Alien", null);
		// compareTo ignores scale, so a price read back as 12.5 still equals 12.50, where
		// BigDecimal.equals would not.
		assertEquals(0, new BigDecimal("12.50").compareTo(alien.price));
		assertEquals(Timestamp.valueOf("1979-05-25 20:15:00"), alien.released);
		assertEquals("Thriller", alien.category.name);
		// Recovering an object that was never stored gives null.
		assertNull(pm.recover(Video.class, "Gone", null));
		// Heat appears twice, so the list keeps duplicates and their order.
		assertEquals(List.of("Heat", "Alien", "Heat"), names(new PersistentList<Video>(null, "rentals", Video.class, null)));
		PersistentMap<String, Integer> stock = new PersistentMap<String, Integer>(null, "stock", String.class, Integer.class);
		assertEquals(2, stock.size());
		assertEquals(3, stock.get("Heat"));

		Statement statement = pm.getSimpleStatement();
		// The table name comes from the same encoder the manager uses for Video. Tables and
		// columns are matched ignoring case, because databases may fold identifiers to upper or
		// lower case.
		String table = DefaultClassNameEncoder.getInstance().encode(Video.class);
		assertTrue(connection.getTables(statement).stream().anyMatch(table::equalsIgnoreCase));
		assertTrue(connection.getTableColumns(statement, table).keySet().stream().anyMatch("a_price"::equalsIgnoreCase));
		statement.close();
	}

	/**
	 * Embedded Derby keeps its database in the folder given as target.
	 */
	@Test
	void derbyEmbeddedKeepsData() throws Exception {
		dataComesBackAfterARestart(connection(new JavaDBEmbeddedTemplate(), "target", new File(DIR, "embedded").getPath()));
	}

	@Test
	void derbyNetworkServerKeepsData() throws Exception {
		dataComesBackAfterARestart(networkServerConnection());
	}

	/**
	 * SQLite keeps its database in the single file given as target.
	 */
	@Test
	void sqliteKeepsData() throws Exception {
		dataComesBackAfterARestart(connection(new SqliteTemplate(), "target", new File(DIR, "shop.sqlite").getPath()));
	}

	@Test
	void mariaDbKeepsData() throws Exception {
		DatabaseConnection mariaDb = connection(new MysqlTemplate(), "host", System.getProperty("torbelor.test.mysql.host", "127.0.0.1:3306"));
		Map<String, String> data = mariaDb.save();
		data.put("db", System.getProperty("torbelor.test.mysql.database", "test"));
		data.put("user", System.getProperty("torbelor.test.mysql.user", "root"));
		data.put("pass", System.getProperty("torbelor.test.mysql.password", ""));
		mariaDb.recover(data);
		dataComesBackAfterARestart(mariaDb);
	}

	/**
	 * Runs on the network server connection, which both JVMs can have open at once. The "rent" job
	 * appends Alien while this JVM holds the list, and the listener counts the latch down when the
	 * change is noticed. The test waits up to 30 seconds for that before reading the list again.
	 */
	@Test
	void anotherShopsChangeReachesTheList() throws Exception {
		DatabaseConnection connection = networkServerConnection();
		handOver(connection);
		otherShop("write");
		open(connection);
		PersistentList<Video> rentals = new PersistentList<Video>(null, "rentals", Video.class, null);
		assertEquals(3, rentals.size());
		CountDownLatch changed = new CountDownLatch(1);
		rentals.addExternalModificationListener(changed::countDown);

		otherShop("rent");
		assertTrue(changed.await(30, TimeUnit.SECONDS));
		assertEquals(List.of("Heat", "Alien", "Heat", "Alien"), names(rentals));
	}

	/**
	 * Works within this JVM only. It covers updates of a stored object, replacing and appending in
	 * a list, a map with several values per key, and a key set that outlives a change made
	 * elsewhere.
	 */
	@Test
	void storedObjectsAndListsFollowChanges() {
		open(DefaultDatabaseConnection.getInstance());
		assertTrue(pm.open(), "a second open() reports the open connection");
		Video heat = new Video("Heat", "9.99", new OtherShop.Category("Thriller"));
		pm.persist(heat);
		heat.price = new BigDecimal("4.99");
		pm.persist(heat);
		assertEquals(0, new BigDecimal("4.99").compareTo(pm.recover(Video.class, "Heat", null).price), "an update rewrites private fields");

		PersistentList<Video> shelf = new PersistentList<Video>(null, "shelf", Video.class, null);
		shelf.clear();
		shelf.add(heat);
		shelf.add(new Video("Alien", "12.50", null));
		assertEquals("Heat", shelf.set(0, new Video("Gone", "1.00", null)).m_sName, "set returns the replaced element");
		assertEquals(List.of("Gone", "Alien"), names(shelf), "set replaces");
		// Dropping the cache makes the next read come from the database, so the replacement must
		// have been stored and not only cached.
		shelf.invalidateCache();
		assertEquals(List.of("Gone", "Alien"), names(shelf));
		// Appends Heat through the manager rather than the list, with index -1. After Gone is
		// removed, the list reads Alien, Heat, so the shelf instance sees the entry at the end.
		pm.addToList(PersistentList.class, "shelf", Video.class, null, heat, null, false, null, -1, true);
		shelf.remove(0);
		assertEquals(List.of("Alien", "Heat"), names(shelf), "added without an index at the end");

		// The final true makes this a map with a list of values per key; putting a List stores
		// each element under the key.
		PersistentMap<String, Object> fruit = new PersistentMap<String, Object>(null, "fruit", String.class, String.class, null, true);
		fruit.clear();
		fruit.put("red", List.of("apple", "cherry"));
		assertEquals(List.of("apple", "cherry"), new ArrayList<Object>((List<?>) fruit.get("red")), "several values per key");
		fruit.put("green", List.of("lime"));
		@SuppressWarnings("unchecked")
		List<Object> red = (List<Object>) fruit.get("red");
		red.add("plum");
		red.add(1, "fig");
		assertEquals(List.of("apple", "fig", "cherry", "plum"), new ArrayList<Object>(red), "inserted into a key's list");
		red.remove(0);
		red.set(0, "kiwi");
		assertEquals(List.of("kiwi", "cherry", "plum"), new ArrayList<Object>(red), "removed and replaced in a key's list");
		// Performance mode is off while the cache-list and the count after clear() are checked,
		// and back on for the last check.
		pm.setPerformanceMode(false);
		PersistentMap<String, Object> lists = new PersistentMap<String, Object>(null, "lists", String.class, Object.class);
		lists.addList("red", List.of("apple"));
		assertEquals(List.of("apple"), lists.get("red"), "a list added to the cache");
		PersistentMap<String, Integer> stock = new PersistentMap<String, Integer>(null, "counted", String.class, Integer.class);
		stock.clear();
		stock.put("Alien", 2);
		stock.put("Heat", 3);
		assertEquals(2, stock.size(), "counted after clear() without performance mode");
		pm.setPerformanceMode(true);
		Set<String> keys = stock.keySet();
		// Simulates notice of another shop's change; the key set obtained before it must still
		// contain both keys.
		stock.externalModificationOccurred();
		assertEquals(Set.of("Alien", "Heat"), keys, "a key set read before another shop's change keeps its keys");
	}
}
