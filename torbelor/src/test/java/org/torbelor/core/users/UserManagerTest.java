/*
 * Checks the user manager on the default database with the singleton PersistenceManager and
 * UserManager shared by all tests. Before each test the database is emptied and a fresh Events
 * listener is registered; it is removed after the test, so each log holds only that test's events.
 * FakeSession stands in for web sessions, so logging on and off can be checked through the Clerk's
 * own records.
 */
package org.torbelor.core.users;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.torbelor.core.Shop;
import org.torbelor.core.data.database.DatabaseConnection;
import org.torbelor.core.data.database.DefaultDatabaseConnection;
import org.torbelor.core.data.database.JavaDBEmbeddedTemplate;
import org.torbelor.core.data.database.PersistenceManager;

/**
 * The rules of the user manager, on the default database: names are unique, changes are stored
 * and told once, only the manager's users are followed and logged on, a session holds one user
 * until it ends, and users leave their sessions when the data source changes.
 */
class UserManagerTest {

	private static PersistenceManager pm;

	private static UserManager um;

	/**
	 * New for each test; the expected logs start from its registration.
	 */
	private Events events;

	@BeforeAll
	static void start() {
		// Starts from no saved preferences, so the default connection is the one in use.
		new File(System.getProperty("torbelor.preferences")).delete();
		new Shop();
		pm = PersistenceManager.getInstance();
		um = UserManager.getInstance();
	}

	@AfterAll
	static void stop() {
		pm.stopMTW();
		pm.close();
	}

	@BeforeEach
	void noUsers() {
		// Emptied before each test, so names added by an earlier test do not clash.
		pm.clearDatabase();
		events = new Events();
		um.addUserDataListener(events);
	}

	@AfterEach
	void stopListening() {
		um.removeUserDataListener(events);
	}

	@Test
	void aNameIsTakenOnce() {
		User first = new User("ann");
		assertTrue(um.addUser(first));
		// A second user with a taken name is refused, and the first remains the registered one.
		assertFalse(um.addUser(new User("ann")));
		assertSame(first, um.getUser("ann"));
		assertEquals(List.of("added ann"), events.log);
	}

	@Test
	void aChangeIsStoredAtOnceAndToldOnce() {
		User ann = new User("ann");
		um.addUser(ann);
		ann.setCapability(new Capability("admin", true));
		ann.setCapability(new Capability("admin", true));
		ann.setPassWd(User.garblePassWD("secret"));
		// Two identical capabilities and a new password give two change events, according to the
		// expected log.
		assertEquals(List.of("added ann", "changed ann", "changed ann"), events.log);

		pm.close(); // forgets its objects: the next one is read from the database
		// Fetched by name after the close, so it must come from the stored row; being a different
		// object proves that.
		User stored = pm.recover(User.class, "ann", null);
		assertNotSame(ann, stored);
		assertTrue(stored.getCapability("admin").isGranted());
		assertTrue(stored.isPassWd("secret"));
	}

	@Test
	void onlyTheManagersUsersAreFollowed() {
		um.addUser(new User("ann"));
		User loose = new User("loose");
		loose.setCapability(new Capability("admin", true));
		// The loose user was never added, so its change event reaches no manager listener and
		// nothing is stored.
		loose.fireUserDataChanged();
		assertFalse(um.logOn(loose, FakeSession.create()));
		assertNull(pm.recover(User.class, "loose", null), "not stored");
		assertEquals(List.of("added ann"), events.log);
	}

	@Test
	void aSessionHoldsOneUserUntilItEnds() {
		Clerk ann = new Clerk("ann");
		Clerk bob = new Clerk("bob");
		um.addUser(ann);
		um.addUser(bob);
		HttpSession session = FakeSession.create();
		um.logOn(ann, session);
		// Logging bob onto ann's session replaces her, and ann's record shows her logged on and
		// then off.
		um.logOn(bob, session);
		assertSame(bob, um.getCurrentUser(session));
		assertEquals(List.of("on", "off"), ann.logons);
		// Ending the session unbinds bob, so he is logged off and the session no longer has a
		// current user.
		session.invalidate();
		assertEquals(List.of("on", "off"), bob.logons);
		assertNull(bob.session);
		assertNull(um.getCurrentUser(session));
	}

	@Test
	void anotherDataSourceIsToldAndLogsOff() {
		Clerk ann = new Clerk("ann");
		um.addUser(ann);
		um.logOn(ann, FakeSession.create());
		DatabaseConnection other = new JavaDBEmbeddedTemplate().newInstance();
		Map<String, String> data = other.save();
		// A separate embedded database beside the default one, so switching to it is a real change
		// of data source.
		data.put("target", new File(new File(System.getProperty("torbelor.database.folder")).getParentFile(), "users-other").getPath());
		other.recover(data);
		// Switching connections must log ann off and send "reread" after the earlier events. The
		// finally block restores the default connection for later tests even if an assertion
		// fails.
		pm.setDatabaseConnection(other);
		try {
			assertNull(ann.session);
			assertEquals(List.of("added ann", "changed ann", "changed ann", "reread"), events.log);
		} finally {
			pm.setDatabaseConnection(DefaultDatabaseConnection.getInstance());
		}
	}
}
