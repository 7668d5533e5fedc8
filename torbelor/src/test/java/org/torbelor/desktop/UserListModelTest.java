/*
 * Tests a list model over the user manager's users, grouped under one header entry per category,
 * with users without a category under "[General]". Before each test the database is cleared and
 * ann, bob and cid are added again. Each test then builds a model and attaches a ListMirror, which
 * records the model's events as strings such as "added 4-4". The entries read back through getSize
 * and getElementAt, and the result counts reported to a listener, are checked against expected
 * values after the users are added to or recategorised.
 */
package org.torbelor.desktop;

import static org.junit.jupiter.api.Assertions.*;
import static org.torbelor.desktop.Shelf.text;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.torbelor.core.data.Category;
import org.torbelor.core.data.database.PersistenceManager;
import org.torbelor.core.data.database.RecoveryConstructor;
import org.torbelor.core.data.interfaces.Categorizable;
import org.torbelor.core.users.User;
import org.torbelor.core.users.UserManager;
import org.torbelor.desktop.Shelf.ListMirror;
import org.torbelor.desktop.models.UserListModel;

/**
 * A JList's model over the users of the user manager, grouped by category: the events it sends
 * while users come, go and change, its filters and result count.
 */
class UserListModelTest {

	private static final Category ADMIN = new Category("Admin");

	private static final Category SALES = new Category("Sales");

	/** A user with a category that can be changed. */
	public static class Staff extends User implements Categorizable {

		/**
		 * A null category puts the user in the "[General]" group, the same group as a plain User
		 * such as bob.
		 */
		private Category category;

		/**
		 * A Staff made through this one-argument constructor starts with a null category.
		 */
		@RecoveryConstructor(parameters = "m_sName")
		public Staff(String sName) {
			super(sName);
		}

		public Staff(String sName, Category category) {
			this(sName);
			this.category = category;
		}

		public Category getCategory() {
			return category;
		}

		public void setCategory(Category category) {
			this.category = category;
			// The event fires after the field is set, so a model that reacts to it already sees
			// the new category and moves the user.
			fireUserDataChanged();
		}
	}

	private static UserManager um;

	/**
	 * Each test method runs on its own instance, so this list starts empty in every test.
	 */
	private final List<Integer> counts = new ArrayList<Integer>();

	@BeforeAll
	static void start() {
		Shelf.start();
		um = UserManager.getInstance();
	}

	@AfterAll
	static void stop() {
		Shelf.stop();
	}

	@BeforeEach
	void staff() {
		// Clearing first makes every test start from exactly ann, bob and cid, whatever earlier
		// tests added.
		PersistenceManager.getInstance().clearDatabase();
		um.addUser(new Staff("ann", SALES));
		um.addUser(new User("bob"));
		um.addUser(new Staff("cid", ADMIN));
	}

	/**
	 * Reads the model by index in display order and turns the elements into strings with
	 * Shelf.text, headers included.
	 */
	private static List<String> entries(UserListModel m) {
		List<Object> rt = new ArrayList<Object>();
		for (int i = 0; i < m.getSize(); i++)
			rt.add(m.getElementAt(i));
		return text(rt);
	}

	// ///////////////////////////////////////////////////////
	// the job
	// ///////////////////////////////////////////////////////

	@Test
	void theListShowsTheUsersByCategoryAndFollowsTheirChanges() {
		UserListModel m = new UserListModel(um);
		m.addResultCountListener(counts::add);
		ListMirror list = new ListMirror(m);
		// Indices: [Admin] 0, cid 1, [Sales] 2, ann 3, [General] 4, bob 5, so the General group
		// comes after the named categories.
		assertEquals(List.of("[Admin]", "cid", "[Sales]", "ann", "[General]", "bob"), entries(m));

		um.addUser(new Staff("dan", SALES));
		// Within Sales the users are ordered by name, so dan goes after ann at index 4.
		assertEquals(List.of("added 4-4"), list.take());
		((Staff) um.getUser("cid")).setCategory(SALES);
		// cid's move empties Admin, so its header leaves with him (0-1); in [Sales] ann cid dan he
		// lands at 2.
		assertEquals(List.of("removed 0-1", "added 2-2"), list.take(), "cid leaves his header behind");
		((Staff) um.getUser("ann")).setCategory(ADMIN);
		// ann is removed from 1 of [Sales] ann cid dan, then Admin comes back as header plus ann
		// at 0-1.
		assertEquals(List.of("removed 1-1", "added 0-1"), list.take(), "ann takes a header of her own");
		((Staff) um.getUser("dan")).setCategory(null);
		// dan goes from 4 in [Sales] cid dan [General] bob to 6 after bob; the span 4-6 is
		// reported as one change.
		assertEquals(List.of("changed 4-6"), list.take(), "dan moves to bob");
		assertEquals(List.of("[Admin]", "ann", "[Sales]", "cid", "[General]", "bob", "dan"), entries(m));
		// The count is of users only, headers not included: ann, cid, bob and dan make 4.
		assertEquals(4, counts.get(counts.size() - 1));
		um.addUser(new Staff("abe", ADMIN));
		// abe sorts before ann, so he enters at 1 under the existing Admin header and no header is
		// added.
		assertEquals(List.of("added 1-1"), list.take(), "first of Admin, not alone in it");
	}

	// ///////////////////////////////////////////////////////
	// the rules
	// ///////////////////////////////////////////////////////

	@Test
	void theUserFilterAndTheNameFilterChooseTheUsersAndTheResultCountFollows() {
		// With this constructor and a Staff-only filter, the expected entries hold ann and cid and
		// no category headers.
		UserListModel m = new UserListModel(um, user -> user instanceof Staff, null, false, null);
		m.addResultCountListener(counts::add);
		ListMirror list = new ListMirror(m);
		assertEquals(List.of("ann", "cid"), entries(m));

		m.setModelFilter(name -> name.startsWith("c"));
		assertEquals(List.of("cid"), entries(m));
		// The name filter replaces the whole list: both old rows go (0-1), then the one remaining
		// row is added (0-0).
		assertEquals(List.of("removed 0-1", "added 0-0"), list.take());
		assertEquals(1, counts.get(counts.size() - 1));

		um.addUser(new Staff("cal", SALES));
		um.addUser(new User("cora"));
		// cal passes both filters and sorts before cid; cora is not a Staff, so her addition sends
		// no event.
		assertEquals(List.of("added 0-0"), list.take());
		assertEquals(List.of("cal", "cid"), entries(m));
	}

	@Test
	void aUserChangedOutOfTheFilterLeavesTheList() {
		// Users without a category fail this filter, so both bob and a cid set to null stay out.
		UserListModel m = new UserListModel(um, user -> ((user instanceof Staff) && ((Staff) user).getCategory() != null), null);
		ListMirror list = new ListMirror(m);
		((Staff) um.getUser("cid")).setCategory(null);
		// cid was Admin's only user, so the header goes with him: rows 0-1 of [Admin] cid [Sales]
		// ann.
		assertEquals(List.of("removed 0-1"), list.take());
		((Staff) um.getUser("cid")).setCategory(SALES);
		// Back in Sales he follows ann: [Sales] 0, ann 1, cid 2.
		assertEquals(List.of("added 2-2"), list.take());
		assertEquals(List.of("[Sales]", "ann", "cid"), entries(m));
	}
}
