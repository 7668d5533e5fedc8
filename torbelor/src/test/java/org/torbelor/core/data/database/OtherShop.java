/*
 * A program run in its own JVM: args[0] equal to "write" stores two videos and a third that is
 * removed again. It then records three rentals and a name-to-count stock map; any other first
 * argument only appends one Alien rental. An uncaught exception prints its trace and ends the
 * process with status 1, and a normal run stops the persistence manager's worker and closes it
 * before exiting with 0, so the launching process can tell the two apart.
 */
package org.torbelor.core.data.database;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.torbelor.core.Shop;
import org.torbelor.core.data.PersistentList;
import org.torbelor.core.data.PersistentMap;

/**
 * Another run of a shop, in its own JVM, on the connection its preferences select: "write" stores
 * the sample data, "rent" adds one rental.
 */
public class OtherShop {

	public static class Category {
		@PersistenceProperty(isUnique = true, autoAssign = true)
		long id;
		String name;

		public Category() {
		}

		Category(String name) {
			this.name = name;
		}
	}

	public static class Video {
		@PersistenceProperty(isUnique = true)
		String m_sName;
		BigDecimal price;
		Timestamp released;
		Category category;

		/**
		 * recover(Video.class, name, null) rebuilds a video by passing its m_sName to this
		 * constructor.
		 */
		@RecoveryConstructor(parameters = "m_sName")
		public Video(String m_sName) {
			this.m_sName = m_sName;
		}

		Video(String name, String price, Category category) {
			this(name);
			this.price = new BigDecimal(price);
			// Every video gets the same fixed Timestamp.
			this.released = Timestamp.valueOf("1979-05-25 20:15:00");
			this.category = category;
		}
	}

	public static void main(String[] args) {
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			e.printStackTrace();
			System.exit(1);
		});
		new Shop();
		PersistenceManager pm = PersistenceManager.getInstance();
		// Both branches open the same named list, so a "rent" run adds to what a "write" run
		// stored.
		PersistentList<Video> rentals = new PersistentList<Video>(null, "rentals", Video.class, null);
		if (args[0].equals("write")) {
			Category thriller = new Category("Thriller");
			pm.persist(new Video("Alien", "12.50", thriller));
			pm.persist(new Video("Heat", "9.99", thriller));
			pm.persist(new Video("Gone", "1.00", new Category("Drama")));
			// Gone is stored and then removed, so only Alien and Heat remain as videos.
			pm.unpersist(Video.class, "Gone");
			// Heat is recovered twice, so the list holds three entries with a repeat.
			for (String name : new String[] { "Heat", "Alien", "Heat" }) {
				rentals.add(pm.recover(Video.class, name, null));
			}
			PersistentMap<String, Integer> stock = new PersistentMap<String, Integer>(null, "stock", String.class, Integer.class);
			stock.put("Alien", 2);
			stock.put("Heat", 3);
		} else {
			rentals.add(pm.recover(Video.class, "Alien", null));
		}
		// The worker is stopped and the manager closed before the process exits.
		pm.stopMTW();
		pm.close();
		System.exit(0);
	}
}
