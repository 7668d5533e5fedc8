/*
 * Drives the videoautomat web application end to end through MockMvc, with a TorbelorRequestFilter
 * in front of the controllers of the Spring context. Each test opens its own sessions through
 * session(). endSessions invalidates them after the test, so pending moves and logons do not leak
 * into later tests. Pages are fetched as models. Moves are posted with the hidden token that a
 * rendered DoubleView carries. Confirmation goes through /basket. Stored state is then read back
 * through freshly built stocks. The database is shared by all tests, so tests read current counts
 * first rather than assuming them.
 */
package org.torbelor.web.examples.videoautomat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.torbelor.web.TorbelorRequestFilter.COUNT;
import static org.torbelor.web.TorbelorRequestFilter.DESTINATION;
import static org.torbelor.web.TorbelorRequestFilter.DOUBLE_VIEW_ERROR;
import static org.torbelor.web.TorbelorRequestFilter.DOUBLE_VIEW_ID;
import static org.torbelor.web.TorbelorRequestFilter.MOVE;
import static org.torbelor.web.TorbelorRequestFilter.SOURCE;
import static org.torbelor.web.TorbelorRequestFilter.TO_DESTINATION;
import static org.torbelor.web.TorbelorRequestFilter.TO_SOURCE;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.servlet.http.HttpServlet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.torbelor.core.data.StockIdentifier;
import org.torbelor.core.data.database.PersistenceManager;
import org.torbelor.core.data.interfaces.CatalogItem;
import org.torbelor.core.users.Capability;
import org.torbelor.core.users.UserManager;
import org.torbelor.desktop.models.AbstractTableModel;
import org.torbelor.web.TorbelorRequestFilter;
import org.torbelor.web.examples.videoautomat.model.AutomatUser;
import org.torbelor.web.examples.videoautomat.model.AutomatVideoStock;
import org.torbelor.web.examples.videoautomat.model.UserVideoStock;
import org.torbelor.web.html.AbstractExtraColumn;
import org.torbelor.web.html.DoubleView;
import org.torbelor.web.html.View;
import org.torbelor.web.html.viewrepresentations.NativeHtmlTable;

/**
 * Each job of the videoautomat through its controller and the TorbelorRequestFilter, as the Spring
 * configuration joins them, on the data VideoShop puts into an empty database; then the rules they
 * rest on. The stored results are read through new stocks, which read the database.
 */
@SpringJUnitWebConfig(locations = "file:src/main/webapp/WEB-INF/videoautomat-servlet.xml")
class VideoautomatWebTest {

	/**
	 * Captures the value of the hidden input named DOUBLE_VIEW_ID in rendered HTML as group 1.
	 * Pattern.quote makes the constant match literally, and the value runs up to the next double
	 * quote.
	 */
	private static final Pattern TOKEN = Pattern.compile("name=\"" + Pattern.quote(DOUBLE_VIEW_ID) + "\" value=\"([^\"]+)\"");

	/**
	 * Rebuilt before every test, so each test gets a fresh filter instance.
	 */
	private MockMvc mvc;

	/**
	 * JUnit Jupiter creates a new instance per test method by default, so this list holds only the
	 * sessions of the running test.
	 */
	private final List<MockHttpSession> sessions = new ArrayList<MockHttpSession>();

	/**
	 * Both system properties must be set: new File(null) throws a NullPointerException.
	 */
	@BeforeAll
	static void emptyDatabase() throws IOException {
		// the context, and with it VideoShop, is started after this
		File folder = new File(System.getProperty("torbelor.database.folder"));
		if (folder.exists()) {
			// Paths are deleted in reverse order, so files and subfolders go before the folder
			// holding them, because File.delete does not remove a non-empty directory. Failed
			// deletes are ignored.
			try (Stream<java.nio.file.Path> paths = Files.walk(folder.toPath())) {
				paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
			}
		}
		// Returns false without error when the file does not exist.
		new File(System.getProperty("torbelor.preferences")).delete();
	}

	@BeforeEach
	void setUp(WebApplicationContext context) {
		// Every performed request passes through this filter before reaching the context's
		// controllers, which is where the LOGIN, MOVE and COUNT parameters used below are posted.
		mvc = MockMvcBuilders.webAppContextSetup(context).addFilters(new TorbelorRequestFilter()).build();
	}

	/**
	 * Ends the sessions, as their time-out does: their users are logged off and their moves not
	 * confirmed are rolled back.
	 */
	@AfterEach
	void endSessions() {
		for (MockHttpSession session : sessions) {
			// A session may already be invalid, for instance after a test invalidates it.
			// MockHttpSession.invalidate throws IllegalStateException on an invalid session.
			if (!session.isInvalid()) {
				session.invalidate();
			}
		}
	}

	/**
	 * Every test session must be made here so that endSessions can end it.
	 */
	private MockHttpSession session() {
		MockHttpSession session = new MockHttpSession();
		sessions.add(session);
		return session;
	}

	/**
	 * Assumes the named user exists and is an AutomatUser; an unknown name gives null.
	 */
	private static AutomatUser user(String name) {
		return (AutomatUser)UserManager.getInstance().getUser(name);
	}

	/** Posts the form of the login dialog. */
	private MvcResult logOn(MockHttpSession session, String name, String password) throws Exception {
		// Status 200 is expected even for a wrong password. A failed logon is reported through the
		// LOGIN_ERROR request attribute, as job2 checks.
		return mvc.perform(post("/catalog").session(session).param(TorbelorRequestFilter.LOGIN, "true")
				.param(TorbelorRequestFilter.LOGIN_NAME, name).param(TorbelorRequestFilter.LOGIN_PASSWORD, password))
				.andExpect(status().isOk()).andReturn();
	}

	/**
	 * Uses the name as password and does not check that the logon succeeded. The shown tests rely
	 * on accounts whose password equals their name.
	 */
	private MockHttpSession loggedOn(String name) throws Exception {
		MockHttpSession session = session();
		logOn(session, name, name);
		return session;
	}

	/**
	 * Fails the test unless the GET answers 200 and yields a model.
	 */
	private Map<String, Object> show(MockHttpSession session, String page) throws Exception {
		return mvc.perform(MockMvcRequestBuilders.get(page).session(session)).andExpect(status().isOk()).andReturn()
				.getModelAndView().getModel();
	}

	private static AbstractTableModel table(Map<String, Object> model, String name) {
		return (AbstractTableModel)model.get(name);
	}

	/**
	 * @return the first row whose first column (the name) is the video's
	 */
	private static int row(AbstractTableModel table, String video) {
		// Linear scan over the rows. Calling equals on the video keeps a null cell from throwing.
		for (int row = 0; row < table.getRowCount(); row++) {
			if (video.equals(table.getValueAt(row, 0))) {
				return row;
			}
		}
		// An AssertionError fails the calling test like a failed assertion.
		throw new AssertionError("no row of " + video);
	}

	/**
	 * Shows the page's double view of the tables source and destination as the doubleView tag
	 * does, then posts the move of count items of the video's row, as the form does.
	 */
	private MvcResult move(MockHttpSession session, String page, String source, String destination, boolean toDestination,
			String video, int count) throws Exception {
		// A refused move still answers 200; the refusal arrives as the DOUBLE_VIEW_ERROR request
		// attribute.
		return mvc.perform(form(session, page, source, destination, toDestination, video, count)).andExpect(status().isOk())
				.andReturn();
	}

	/**
	 * Shows the page's double view as the doubleView tag does.
	 * 
	 * @return the post of its form that moves count items of the video's row
	 */
	private MockHttpServletRequestBuilder form(MockHttpSession session, String page, String source, String destination,
			boolean toDestination, String video, int count) throws Exception {
		// The row index posted later is taken from this same model, so it matches the tables the
		// page showed just before the post.
		Map<String, Object> model = show(session, page);
		DoubleView<Object> doubleView = new DoubleView<Object>(new View<Object>(table(model, source), new NativeHtmlTable(false)),
				new View<Object>(table(model, destination), new NativeHtmlTable(false)));
		// A one-element array, because the lambda below cannot assign a local variable.
		StringBuffer[] html = new StringBuffer[1];
		MockHttpServletRequest shown = new MockHttpServletRequest("GET", page);
		shown.setSession(session);
		// Rendering runs inside a filter chain with a TorbelorRequestFilter on a GET request of
		// this session, so the view renders in the same setting a page has. The lambda filter
		// never calls the chain on, so the empty servlet is not reached.
		new MockFilterChain(new HttpServlet() {
			private static final long serialVersionUID = 1L;
		}, new TorbelorRequestFilter(), (request, response, chain) -> html[0] = doubleView.render()).doFilter(shown,
				new MockHttpServletResponse());
		Matcher token = TOKEN.matcher(html[0]);
		// The rendered HTML is the failure message, so a missing token shows the markup.
		assertTrue(token.find(), html[0].toString());
		// The row comes from the table the items leave. For example, automat to rentals with
		// toDestination true posts SOURCE as the row of the video in automat, with MOVE set to
		// TO_DESTINATION. With false, DESTINATION is posted instead, as the row in rentals.
		String from = toDestination ? source : destination;
		return post(page).session(session).param(DOUBLE_VIEW_ID, token.group(1))
				.param(MOVE, toDestination ? TO_DESTINATION : TO_SOURCE)
				.param(toDestination ? SOURCE : DESTINATION, String.valueOf(row(table(model, from), video)))
				.param(COUNT, String.valueOf(count));
	}

	/**
	 * The page is passed without a leading slash, such as "rent", since the redirect expected is
	 * "/" plus the page.
	 */
	private void confirm(MockHttpSession session, String page) throws Exception {
		mvc.perform(post("/basket").session(session).param("action", "commit").param("back", page))
				.andExpect(redirectedUrl("/" + page));
	}

	/** The automat as stored. */
	private static AutomatVideoStock storedAutomat() {
		// A new stock under the same identifier, so its counts come from the database, not from
		// the live automat.
		return new AutomatVideoStock(new StockIdentifier<>("AutomatVideoStock"), VideoShop.getVideoCatalog());
	}

	/** The rentals of a user as stored. */
	private static UserVideoStock storedRentals(String name) {
		// Rentals are identified by the user's name.
		return new UserVideoStock(name, VideoShop.getVideoCatalog());
	}

	// ///////////////////////////////////////////////////////
	// the jobs
	// ///////////////////////////////////////////////////////

	@Test
	@SuppressWarnings("unchecked")
	void job1TheCatalogShowsEachVideoWithCoverNamePriceAndCategory() throws Exception {
		Map<String, Object> model = show(session(), "/catalog");
		AbstractTableModel videos = table(model, "videos");

		assertEquals(6, videos.getRowCount());
		int alien = row(videos, "Alien");
		assertEquals(List.of("Alien", "2.5 &euro;", "Science fiction"),
				List.of(videos.getValueAt(alien, 0), videos.getValueAt(alien, 1), videos.getValueAt(alien, 2)));
		assertEquals("Action", videos.getValueAt(row(videos, "Heat"), 2));
		// The first extra column renders the cover as an inline PNG data URL of 40 by 60 pixels,
		// with the name as alt text.
		AbstractExtraColumn<CatalogItem> cover = ((List<AbstractExtraColumn<CatalogItem>>)model.get("videoColumns")).get(0);
		assertTrue(cover.getCellContent((CatalogItem)videos.getRecord(alien))
				.matches("<img src=\"data:image/png;base64,[^\"]+\" alt=\"Alien\" height=\"60\" width=\"40\" />"));
		assertEquals(6, VideoShop.getVideoCatalog().size(null));
	}

	@Test
	void job2AUserLogsOnWithTheLoginDialogAndOff() throws Exception {
		MockHttpSession session = session();
		AutomatUser bob = user("bob");
		// A wrong password leaves the session without a user, and /rent then offers no automat
		// table.
		assertEquals(Boolean.TRUE, logOn(session, "bob", "anna").getRequest().getAttribute(TorbelorRequestFilter.LOGIN_ERROR));
		assertNull(UserManager.getInstance().getCurrentUser(session));
		assertNull(show(session, "/rent").get("automat"), "nothing to rent before logon");

		// Logon answers with the catalog model and binds the live user and the session to each
		// other.
		assertSame(bob, logOn(session, "bob", "bob").getModelAndView().getModel().get("user"));
		assertSame(bob, UserManager.getInstance().getCurrentUser(session));
		assertSame(session, bob.getSession());
		assertTrue(show(session, "/rent").get("automat") instanceof AbstractTableModel);

		// Logoff redirects to the catalog and clears both directions of that binding.
		mvc.perform(MockMvcRequestBuilders.get("/logout").session(session)).andExpect(redirectedUrl("/catalog"));
		assertNull(UserManager.getInstance().getCurrentUser(session));
		assertNull(bob.getSession());
		assertNull(show(session, "/catalog").get("user"));
	}

	@Test
	void job3AUserRentsCassettesFromTheAutomat() throws Exception {
		MockHttpSession session = loggedOn("anna");
		AutomatVideoStock automat = VideoShop.getAutomatVideoStock();
		// Counts are read first, because other tests may already have changed the automat.
		int alien = automat.countItems("Alien", null);
		int airplane = automat.countItems("Airplane", null);

		move(session, "/rent", "automat", "rentals", true, "Alien", 2);
		move(session, "/rent", "automat", "rentals", true, "Airplane", 1);
		// The automat holds only one Speed, so asking for two is refused with the message below.
		MvcResult tooMany = move(session, "/rent", "automat", "rentals", true, "Speed", 2);

		assertEquals("Stock AutomatVideoStock holds 1 item(s) named 'Speed', not 2", tooMany.getRequest().getAttribute(DOUBLE_VIEW_ERROR));
		Map<String, Object> model = tooMany.getModelAndView().getModel();
		// The refused move leaves the two accepted moves in place. They take 3 items of 2 videos
		// (2 Alien plus 1 Airplane): 2 rows leave the automat and 3 rows go into the rentals.
		assertEquals(2, table(model, "outOfAutomat").getRowCount());
		assertEquals(3, table(model, "intoRentals").getRowCount());
		assertEquals(3, table(model, "rentals").getRowCount());
		// Pending moves are not stored until the basket is committed.
		assertEquals(0, storedRentals("anna").size(null), "not rented before the confirmation");

		confirm(session, "rent");
		UserVideoStock rentals = storedRentals("anna");
		assertEquals(2, rentals.countItems("Alien", null));
		assertEquals(1, rentals.countItems("Airplane", null));
		// After commit, the stored automat has lost exactly the confirmed items, and Speed still
		// has its 1.
		assertEquals(alien - 2, storedAutomat().countItems("Alien", null));
		assertEquals(airplane - 1, storedAutomat().countItems("Airplane", null));
		assertEquals(1, storedAutomat().countItems("Speed", null));
	}

	@Test
	void job4AUserReturnsCassettesIntoTheAutomat() throws Exception {
		MockHttpSession session = loggedOn("bob");
		int heat = VideoShop.getAutomatVideoStock().countItems("Heat", null);
		move(session, "/rent", "automat", "rentals", true, "Heat", 2);
		move(session, "/rent", "automat", "rentals", true, "Solaris", 1);
		confirm(session, "rent");

		// Bob holds 2 Heat after the commit above, so returning 3 is refused.
		MvcResult tooMany = move(session, "/return", "rentals", "automat", true, "Heat", 3);
		assertEquals("Stock bob holds 2 item(s) named 'Heat', not 3", tooMany.getRequest().getAttribute(DOUBLE_VIEW_ERROR));
		MockHttpServletRequestBuilder returnHeat = form(session, "/return", "rentals", "automat", true, "Heat", 1);
		// The first post of this form returns one Heat; its result is not checked.
		mvc.perform(returnHeat);
		// Posting the same built form a second time is refused instead of returning a second item.
		assertEquals("Stock bob no longer holds the selected item named 'Heat'",
				mvc.perform(returnHeat).andReturn().getRequest().getAttribute(DOUBLE_VIEW_ERROR), "the same form posted again");
		// A freshly built form returns the second Heat. With Solaris, all 3 rented items are then
		// pending: 3 rows out of the rentals, 2 rows (Heat and Solaris) into the automat.
		move(session, "/return", "rentals", "automat", true, "Heat", 1);
		MvcResult returned = move(session, "/return", "rentals", "automat", true, "Solaris", 1);
		Map<String, Object> model = returned.getModelAndView().getModel();
		assertEquals(3, table(model, "outOfRentals").getRowCount());
		assertEquals(2, table(model, "intoAutomat").getRowCount());
		assertEquals(3, storedRentals("bob").size(null), "not returned before the confirmation");

		confirm(session, "return");
		assertEquals(0, storedRentals("bob").size(null));
		// After commit, the automat is back to the Heat count read before the rental.
		assertEquals(heat, storedAutomat().countItems("Heat", null));
	}

	@Test
	void job5TheAdministratorSeesTheUsersWithWhatTheyRented() throws Exception {
		MockHttpSession admin = loggedOn("admin");
		move(admin, "/rent", "automat", "rentals", true, "Tootsie", 1);
		move(admin, "/rent", "automat", "rentals", true, "Alien", 1);
		confirm(admin, "rent");
		// Bob is logged on so that the page can be checked from a user who is not an
		// administrator.
		MockHttpSession bob = loggedOn("bob");

		Map<String, Object> model = show(admin, "/users");
		AbstractTableModel users = table(model, "users");
		@SuppressWarnings("unchecked")
		List<AbstractExtraColumn<AutomatUser>> columns = (List<AbstractExtraColumn<AutomatUser>>)model.get("userColumns");
		// The three users are admin, anna and bob.
		assertEquals(3, users.getRowCount());
		AutomatUser shown = (AutomatUser)users.getRecord(row(users, "admin"));
		// The first extra column shows the logon state and the second the count of rentals. The
		// third lists the rented names in rental order, each followed by a space.
		assertTrue(columns.get(0).getCellContent(shown).contains(">Active<"));
		assertEquals("2", columns.get(1).getCellContent(shown));
		assertEquals("Tootsie Alien ", columns.get(2).getCellContent(shown));
		// Anna's sessions were invalidated after her earlier tests, so she is shown as inactive.
		assertTrue(columns.get(0).getCellContent((AutomatUser)users.getRecord(row(users, "anna"))).contains(">Inactive<"));
		assertEquals(2, storedRentals("admin").size(null));

		// Bob gets the page without a users table.
		assertNull(show(bob, "/users").get("users"), "only an administrator sees the users");
	}

	// ///////////////////////////////////////////////////////
	// the rules they rest on
	// ///////////////////////////////////////////////////////

	@Test
	void movesNotConfirmedAreRolledBackWhenTheUserLogsOff() throws Exception {
		MockHttpSession session = loggedOn("anna");
		int rented = user("anna").getVideoStock().size(null);
		int alien = VideoShop.getAutomatVideoStock().countItems("Alien", null);
		move(session, "/rent", "automat", "rentals", true, "Alien", 1);
		// A pending move already lowers the shared automat count before any confirmation.
		assertEquals(alien - 1, VideoShop.getAutomatVideoStock().countItems("Alien", null), "reserved for everybody");

		// Logoff rolls back the unconfirmed move: the automat count and anna's rentals return to
		// their earlier values.
		mvc.perform(MockMvcRequestBuilders.get("/logout").session(session)).andExpect(redirectedUrl("/catalog"));
		assertEquals(alien, VideoShop.getAutomatVideoStock().countItems("Alien", null));
		assertEquals(rented, user("anna").getVideoStock().size(null));
	}

	@Test
	void movingAPendingRentalBackTakesTheMoveBack() throws Exception {
		MockHttpSession session = loggedOn("anna");
		int speed = VideoShop.getAutomatVideoStock().countItems("Speed", null);
		move(session, "/rent", "automat", "rentals", true, "Speed", 1);
		// Moving the same item back with the same count cancels the pending move rather than
		// adding an opposite one, so all four tables of pending moves are empty.
		MvcResult back = move(session, "/rent", "automat", "rentals", false, "Speed", 1);

		Map<String, Object> model = back.getModelAndView().getModel();
		for (String moves : List.of("outOfAutomat", "intoRentals", "outOfRentals", "intoAutomat")) {
			assertEquals(0, table(model, moves).getRowCount(), moves);
		}
		assertEquals(speed, VideoShop.getAutomatVideoStock().countItems("Speed", null));
	}

	@Test
	void aLoggedOnUserIsStoredWithoutItsSession() throws Exception {
		MockHttpSession session = loggedOn("anna");
		// The capability is set while the user holds a live session.
		user("anna").setCapability(new Capability("rent", true));

		assertSame(session, user("anna").getSession());
		// The copy recovered from the database carries the granted capability, while the live user
		// keeps its session.
		Capability rent = PersistenceManager.getInstance().recover(AutomatUser.class, "anna", null).getCapability("rent");
		assertTrue(rent != null && rent.isGranted());
	}
}
