package org.torbelor.core.users;

import org.torbelor.core.Shop;
import org.torbelor.core.data.database.PersistenceManager;

/**
 * Another run of a shop, in its own JVM, on the connection its preferences select: adds ann (who
 * then gets a capability) and bob.
 */
public class UsersShop {

	public static void main(String[] args) {
		// An uncaught exception in any thread ends the JVM with 1, so the waiting test sees a
		// failure instead of a timeout.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			e.printStackTrace();
			System.exit(1);
		});
		new Shop();
		PersistenceManager pm = PersistenceManager.getInstance();
		UserManager um = UserManager.getInstance();
		Clerk ann = new Clerk("ann", "secret");
		Clerk bob = new Clerk("bob", "bob's");
		bob.setCapability(new Capability("admin", false));
		// Exit code 2 means a name was taken, i.e. the database was not empty.
		if (!um.addUser(ann) || !um.addUser(bob)) System.exit(2);
		// The capability is set after adding, so UsersTest finds it only if changes to followed
		// users are stored.
		ann.setCapability(new Capability("admin", true));
		pm.stopMTW();
		pm.close();
		// System.exit ends the JVM even if threads the shop started are still running.
		System.exit(0);
	}
}
