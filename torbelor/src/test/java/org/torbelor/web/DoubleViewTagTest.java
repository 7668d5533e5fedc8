/*
 * Renders a doubleView form holding two tables through WebShop, then posts moves against it. Each
 * post carries the hidden token taken from the page last shown. Before each test the database is
 * cleared, and the film catalog, the "automat" counting stock and a new data basket are built.
 * Every show and move uses the same session, so a token is posted in the session that rendered it.
 * After each move the test checks the item counts seen through the basket, the re-rendered HTML
 * and any error message.
 */
package org.torbelor.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.torbelor.core.data.CatalogImpl;
import org.torbelor.core.data.CountingStockImpl;
import org.torbelor.core.data.DataBasketConditionImpl;
import org.torbelor.core.data.DataBasketImpl;
import org.torbelor.core.data.StockIdentifier;
import org.torbelor.core.data.StockItemImpl;
import org.torbelor.core.data.database.PersistenceManager;
import org.torbelor.core.data.interfaces.DataBasketEntry;
import org.torbelor.core.data.interfaces.SpItem;
import org.torbelor.desktop.models.AbstractTableModel;
import org.torbelor.desktop.models.CountingStockTableModel;
import org.torbelor.web.WebShop.BasketTED;
import org.torbelor.web.WebShop.CountTED;
import org.torbelor.web.WebShop.Film;
import org.torbelor.web.WebShop.Page;
import org.torbelor.web.html.DataBasketTableModel;
import org.torbelor.web.taglib.doubleview.DoubleViewTag;
import org.torbelor.web.taglib.view.TableTag;

/**
 * Job 3: the doubleView tag renders two views in one form whose post moves the counted items on the
 * stock and the data basket; then the rules it rests on.
 */
class DoubleViewTagTest {

	/**
	 * Captures the value of the hidden input named DOUBLE_VIEW_ID; Pattern.quote makes that name
	 * match literally even if it holds regex characters.
	 */
	private static final Pattern TOKEN = Pattern.compile(
			"name=\"" + Pattern.quote(TorbelorRequestFilter.DOUBLE_VIEW_ID) + "\" value=\"([^\"]+)\"");

	private CatalogImpl<Film> films;

	private CountingStockImpl<StockItemImpl, Film> automat;

	private DataBasketImpl basket;

	/**
	 * The one session shared by show and move within a test; a page rendered in another session is
	 * refused as expired.
	 */
	private final MockHttpSession session = new MockHttpSession();

	@BeforeAll
	static void start() {
		WebShop.start();
	}

	@AfterAll
	static void stop() {
		WebShop.stop();
	}

	@BeforeEach
	void fill() throws Exception {
		PersistenceManager.getInstance().clearDatabase();
		films = WebShop.films();
		automat = WebShop.automat(films, "automat");
		basket = new DataBasketImpl();
	}

	/**
	 * A page with a double view: the automat's stock as the basket sees it, and the basket's
	 * removals from it.
	 */
	private Page rentPage(boolean showBackButton) {
		// The left table counts the automat as the basket sees it. The right table lists the
		// basket entries that the DataBasketConditionImpl selects, which is built from the
		// stock-item key and the automat.
		return page(new CountingStockTableModel(automat, basket, null, false, new CountTED()),
				new DataBasketTableModel(basket, new DataBasketConditionImpl(DataBasketEntry.STOCK_ITEM_MAIN_KEY, null,
						automat, null, null), new BasketTED()), showBackButton);
	}

	private static Page page(AbstractTableModel source, AbstractTableModel destination, boolean showBackButton) {
		// Both tables run between doStartTag and doEndTag, with the double view passed to
		// WebShop.run, so they render inside its form; doFinally comes last.
		return pc -> {
			DoubleViewTag<SpItem> doubleView = new DoubleViewTag<SpItem>();
			doubleView.setPageContext(pc);
			doubleView.setParent(null);
			doubleView.setId("rent");
			doubleView.setShowNumberField(true);
			doubleView.setShowBackButton(showBackButton);
			doubleView.doStartTag();
			TableTag<SpItem> left = new TableTag<SpItem>();
			left.setAbstractTableModel(source);
			WebShop.run(left, pc, doubleView);
			TableTag<SpItem> right = new TableTag<SpItem>();
			right.setAbstractTableModel(destination);
			WebShop.run(right, pc, doubleView);
			doubleView.doEndTag();
			doubleView.doFinally();
		};
	}

	private String show(Page page) throws Exception {
		return WebShop.request(WebShop.get(session), page);
	}

	/**
	 * Posts a move of the form last shown.
	 */
	private String move(String shown, Page page, String direction, String row, String count) throws Exception {
		// The message on a failed find is the page itself, so a missing token shows what was
		// rendered.
		Matcher m = TOKEN.matcher(shown);
		assertTrue(m.find(), shown);
		MockHttpServletRequest post = WebShop.post(session);
		post.addParameter(TorbelorRequestFilter.DOUBLE_VIEW_ID, m.group(1));
		post.addParameter(TorbelorRequestFilter.MOVE, direction);
		// The row index names the side the items leave: SOURCE when moving to the destination,
		// DESTINATION when moving back.
		post.addParameter(TorbelorRequestFilter.TO_DESTINATION.equals(direction) ? TorbelorRequestFilter.SOURCE
				: TorbelorRequestFilter.DESTINATION, row);
		post.addParameter(TorbelorRequestFilter.COUNT, count);
		return WebShop.request(post, page);
	}

	@Test
	void aPostedMoveTakesTheCountedItemsIntoTheBasket() throws Exception {
		Page page = rentPage(true);
		String shown = show(page);
		assertTrue(shown.startsWith("<div id=\"rent\" class=\"double-view\"><form method=\"post\" action=\"/shop/page.jsp\">"),
				shown);
		assertTrue(shown.contains("<tr><td class=\"selection\"><input type=\"radio\" name=\""
				+ TorbelorRequestFilter.SOURCE + "\" value=\"0\" /></td><td>Alien</td><td>3</td></tr>"), shown);
		assertTrue(shown.contains("<input type=\"text\" name=\"" + TorbelorRequestFilter.COUNT
				+ "\" size=\"3\" value=\"1\" /><button type=\"submit\" name=\"" + TorbelorRequestFilter.MOVE
				+ "\" value=\"toDestination\">&gt;&gt;</button>"), shown);

		// Alien is row 0 with 3 items. Moving 2 leaves 1 in the automat as the basket sees it and
		// 2 in the basket, and the count field keeps 2.
		String after = move(shown, page, TorbelorRequestFilter.TO_DESTINATION, "0", "2");

		assertEquals(1, automat.countItems("Alien", basket));
		assertTrue(after.contains("<td>Alien</td><td>1</td>"), after);
		assertTrue(after.contains("<tr><td class=\"selection\"><input type=\"radio\" name=\""
				+ TorbelorRequestFilter.DESTINATION + "\" value=\"0\" /></td><td>Alien</td><td>2</td></tr>"), after);
		assertTrue(after.contains("size=\"3\" value=\"2\""), after);
		// Only after commit does the automat, read without a basket, show the 1 remaining Alien;
		// Heat keeps its single item.
		basket.commit();
		assertEquals(1, automat.countItems("Alien", null));
		assertEquals(1, automat.countItems("Heat", null));
	}

	@Test
	void movingBackOutOfTheBasketReturnsTheItemsToTheirStock() throws Exception {
		Page page = rentPage(true);
		// All 3 Alien go into the basket, then 2 come back, so 2 show in the automat through the
		// basket and 1 stays in it.
		String after = move(show(page), page, TorbelorRequestFilter.TO_DESTINATION, "0", "3");
		after = move(after, page, TorbelorRequestFilter.TO_SOURCE, "0", "2");

		assertEquals(2, automat.countItems("Alien", basket));
		assertTrue(after.contains("<td>Alien</td><td>1</td></tr></tbody>"), after);
		// Returning the last one empties the basket, and the stock holds all 3 again without any
		// commit.
		move(after, page, TorbelorRequestFilter.TO_SOURCE, "0", "1");
		assertTrue(basket.isEmpty());
		assertEquals(3, automat.countItems("Alien", null));
	}

	@Test
	void aMoveOfMoreThanThereAreIsRefusedAndTold() throws Exception {
		Page page = rentPage(true);
		// Row 1 is Heat with a single item, so asking for 2 moves nothing and the error names both
		// numbers.
		String after = move(show(page), page, TorbelorRequestFilter.TO_DESTINATION, "1", "2");

		assertEquals(1, automat.countItems("Heat", basket));
		assertTrue(basket.isEmpty());
		assertTrue(after.contains("<div class=\"error\">Stock automat holds 1 item(s) named 'Heat', not 2</div>"), after);

		// After 1 Heat goes into the basket, asking for 2 back from basket row 0 is refused and
		// the item stays in the basket.
		after = move(move(after, page, TorbelorRequestFilter.TO_DESTINATION, "1", "1"), page,
				TorbelorRequestFilter.TO_SOURCE, "0", "2");
		assertTrue(after.contains("<div class=\"error\">databasket doesn't contain '2' item(s) named 'Heat'</div>"), after);
		assertEquals(0, automat.countItems("Heat", basket));
	}

	@Test
	void aFormPostedAgainMovesTheVideoItShowedOrNothing() throws Exception {
		Page page = rentPage(true);
		String shown = show(page);
		// The first post takes all 3 Alien, so Heat is now row 0 of the source. Reposting the same
		// page still means Alien, so the second post fails and Heat stays 1.
		move(shown, page, TorbelorRequestFilter.TO_DESTINATION, "0", "3");
		String after = move(shown, page, TorbelorRequestFilter.TO_DESTINATION, "0", "1");

		assertEquals(1, automat.countItems("Heat", basket));
		assertTrue(after.contains("<div class=\"error\">Stock automat holds 0 item(s) named 'Alien', not 1</div>"), after);
	}

	@Test
	void aCountThatIsNoNumberMovesNothing() throws Exception {
		Page page = rentPage(true);
		String after = move(show(page), page, TorbelorRequestFilter.TO_DESTINATION, "0", "two");

		assertTrue(basket.isEmpty());
		assertTrue(after.contains("Not a number of items: two"), after);
	}

	@Test
	void aFormFromAnotherSessionMovesNothing() throws Exception {
		Page page = rentPage(true);
		// Rendered in a new session but posted in the test's session, so the token is not
		// accepted.
		String shown = WebShop.request(WebShop.get(new MockHttpSession()), page);
		String after = move(shown, page, TorbelorRequestFilter.TO_DESTINATION, "0", "1");

		assertTrue(basket.isEmpty());
		assertTrue(after.contains("The page has expired; nothing was moved."), after);
	}

	@Test
	void itemsMoveBetweenTwoCountingStocksThroughTheBasket() throws Exception {
		// A second counting stock over the same catalog, starting without items.
		CountingStockImpl<StockItemImpl, Film> shelf = new CountingStockImpl<StockItemImpl, Film>(
				new StockIdentifier<StockItemImpl, Film>("shelf"), films);
		Page page = page(new CountingStockTableModel(automat, basket, null, false, new CountTED()),
				new CountingStockTableModel(shelf, basket, null, false, new CountTED()), false);
		// Row 1 is Heat: its single item goes from the automat to the shelf, both seen through the
		// basket.
		String after = move(show(page), page, TorbelorRequestFilter.TO_DESTINATION, "1", "1");

		assertEquals(0, automat.countItems("Heat", basket));
		assertEquals(1, shelf.countItems("Heat", basket));
		assertTrue(after.contains("name=\"" + TorbelorRequestFilter.DESTINATION + "\" value=\"0\" /></td><td>Heat</td><td>1</td>"),
				after);
		// The page was built without a back button, so no history.back() appears.
		assertFalse(after.contains("history.back()"), after);
		// Rollback undoes the move: Heat is back in the automat and the shelf is empty again.
		basket.rollback();
		assertEquals(1, automat.countItems("Heat", null));
		assertEquals(0, shelf.countItems("Heat", null));
	}
}
