/*
 * Checks that users stored by one run of the shop come back in the next. An embedded Derby
 * database in users-embedded is emptied and handed to UsersShop in another JVM, which adds ann and
 * bob and then grants ann a capability. This JVM reopens the database and checks the users are
 * recovered as Clerks with their passwords and capabilities. It then adds and changes cid and logs
 * ann on and off through a FakeSession, with an Events listener recording what the manager tells.
 */
package org.torbelor.core.users;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.torbelor.core.Shop;
import org.torbelor.core.data.database.DatabaseConnection;
import org.torbelor.core.data.database.DefaultDatabaseConnection;
import org.torbelor.core.data.database.JavaDBEmbeddedTemplate;
import org.torbelor.core.data.database.PersistenceManager;

/**
 * The users a run of the shop stores are there in the next run; they are added, changed and logged
 * on and off, and the manager's listeners hear of it.
 */
class UsersTest {

	/**
	 * Parent of the configured database folder; the users database and the copied preferences go
	 * there.
	 */
	private static final File DIR = new File(System.getProperty("torbelor.database.folder")).getParentFile();

	/** The other shop's settings: a copy of these, with its connection selected. */
	private static final File OTHER_PREFERENCES = new File(DIR, "users-shop.properties");

	/**
	 * The singleton shared by the helpers; set in start after the Shop is created.
	 */
	private static PersistenceManager pm;

	@BeforeAll
	static void start() {
		// Deleted so this run begins with no saved connections before the Shop reads its
		// preferences.
		new File(System.getProperty("torbelor.preferences")).delete();
		new Shop();
		pm = PersistenceManager.getInstance();
	}

	@AfterAll
	static void stop() {
		pm.stopMTW();
		pm.close();
	}

	/** Empties the connection's database and hands it to the other shop, while this one is elsewhere. */
	private static void handOver(DatabaseConnection connection) throws Exception {
		// The connection is registered, selected, emptied and saved before the preferences are
		// copied, so the copy selects it. Switching back to the default connection afterwards
		// leaves the embedded database to the other JVM while it runs.
		pm.registerConnection(connection);
		open(connection);
		pm.clearDatabase();
		pm.saveConnections();
		Files.copy(new File(System.getProperty("torbelor.preferences")).toPath(), OTHER_PREFERENCES.toPath(), StandardCopyOption.REPLACE_EXISTING);
		pm.setDatabaseConnection(DefaultDatabaseConnection.getInstance());
	}

	private static void open(DatabaseConnection connection) {
		pm.setDatabaseConnection(connection);
		pm.forceOpen();
		assertTrue(pm.isOpen());
	}

	/** Another run of the shop, in its own JVM. */
	private static void otherShop() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// UsersShop takes no job argument; the copied preferences decide which database it uses.
		Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
				"-Dtorbelor.preferences=" + OTHER_PREFERENCES, UsersShop.class.getName()).inheritIO().start();
		// Fails if the child needs more than 120 seconds or exits with anything other than 0;
		// UsersShop uses exit code 2 when adding a user is refused.
		assertTrue(process.waitFor(120, TimeUnit.SECONDS));
		assertEquals(0, process.exitValue());
	}

	/**
	 * Keeps the order in which the manager returns its users, which the assertions compare.
	 */
	private static List<String> names(Collection<User> users) {
		List<String> names = new ArrayList<String>();
		users.forEach(user -> names.add(user.getName()));
		return names;
	}

	@Test
	void usersAreKeptFollowedAndLoggedOn() throws Exception {
		DatabaseConnection embedded = new JavaDBEmbeddedTemplate().newInstance();
		Map<String, String> data = embedded.save();
		data.put("target", new File(DIR, "users-embedded").getPath());
		embedded.recover(data);
		handOver(embedded);
		otherShop();
		open(embedded);

		UserManager um = UserManager.getInstance();
		Events events = new Events();
		um.addUserDataListener(events);
		// Both users written by the other JVM are present, in the order ann, bob.
		assertEquals(List.of("ann", "bob"), names(um.getUsers()));
		// The cast succeeds only if the row was recovered as a Clerk, through its recovery
		// constructor.
		Clerk ann = (Clerk) um.getUser("ann");
		// Set by Clerk.recover, so the manager called it after construction.
		assertTrue(ann.recovered);
		assertTrue(ann.isPassWd("secret"));
		assertFalse(ann.isPassWd("Secret"));
		// Ann's capability was granted after she was added, so it was stored as a change.
		assertTrue(ann.getCapability("admin").isGranted(), "set after the user was added");
		assertFalse(um.getUser("bob").getCapability("admin").isGranted());

		// cid is created with password "first" and changed to "second" after being added; reading
		// cid back must give the new one.
		Clerk cid = new Clerk("cid", "first");
		assertTrue(um.addUser(cid));
		cid.setPassWd(User.garblePassWD("second"));
		assertTrue(um.getUser("cid").isPassWd("second"));
		assertEquals(List.of("ann", "bob", "cid"), names(um.getUsers()));

		HttpSession session = FakeSession.create();
		assertTrue(um.logOn(ann, session));
		assertSame(ann, um.getCurrentUser(session));
		// The manager passed the session to Clerk.loggedOn.
		assertSame(session, ann.session);
		um.logOff(session);
		assertNull(um.getCurrentUser(session));
		assertNull(ann.session);

		// cid's addition and password change come first. Ann's two change events follow, and after
		// cid was added only the logon and logoff steps involve ann.
		assertEquals(List.of("added cid", "changed cid", "changed ann", "changed ann"), events.log);
	}
}
