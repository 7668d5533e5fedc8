/*
 * Tests how a View renders a three-film catalog table model as HTML through its three
 * representations: NativeHtmlTable, NativeHtmlCssTable and NativeHtmlList. They also cover the
 * rules that rendering rests on: extra columns, the search filter, dropping nulls and escaping tag
 * attributes. The shop is started once for the class and closed after it, while the model is
 * rebuilt before every test. Most assertions compare the exact markup, so any change in attribute
 * order, class names or whitespace makes them fail.
 */
package org.torbelor.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.torbelor.core.data.CatalogImpl;
import org.torbelor.core.data.database.PersistenceManager;
import org.torbelor.core.data.interfaces.CatalogItem;
import org.torbelor.desktop.models.CatalogTableModel;
import org.torbelor.web.WebShop.Film;
import org.torbelor.web.WebShop.FilmTED;
import org.torbelor.web.enums.ListViewDirectionType;
import org.torbelor.web.enums.PositionOfExtraColumnsType;
import org.torbelor.web.helper.GenericHtmlTag;
import org.torbelor.web.html.AbstractExtraColumn;
import org.torbelor.web.html.View;
import org.torbelor.web.html.viewrepresentations.NativeHtmlCssTable;
import org.torbelor.web.html.viewrepresentations.NativeHtmlList;
import org.torbelor.web.html.viewrepresentations.NativeHtmlTable;

/**
 * Job 1: the HTML view representations render a table model through a View; then the rules it
 * rests on.
 */
class ViewTest {

	/**
	 * Rebuilt by fill before each test over Alien (2.5), Heat (3) and Up (1.5), so tests that
	 * change a view never affect one another.
	 */
	private CatalogTableModel model;

	/** An extra column naming the record's class and name. */
	private final AbstractExtraColumn<CatalogItem> tag = new AbstractExtraColumn<CatalogItem>("Tag", "tag") {
		@Override
		public String getCellContent(CatalogItem item) {
			// The cell content goes into the markup unescaped, as the expected <b>Alien</b> shows;
			// the constructor's "Tag" becomes the header text and "tag" the class of its th and td
			// cells.
			return "<b>" + item.getName() + "</b>";
		}
	};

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
		// Empties the database before the catalog is built again, so each test sees only the three
		// films that films() adds.
		PersistenceManager.getInstance().clearDatabase();
		CatalogImpl<Film> films = WebShop.films();
		// FilmTED gives two columns, Name and Price, and already renders the price as HTML, e.g.
		// 2.5 as "2.5 &euro;".
		model = new CatalogTableModel(films, null, null, new FilmTED());
	}

	@Test
	void aTableShowsCaptionSummaryHeaderZebraRowsAndExtraColumns() {
		// With true the rows alternate classes: the header row counts as odd, then the body rows
		// go even, odd, even for Alien, Heat and Up.
		View<CatalogItem> view = new View<CatalogItem>(model, new NativeHtmlTable(true));
		view.setId("films");
		view.setCaption("Our films");
		view.setSummary("Name and price");
		view.setExtraCols(List.of(tag));

		assertEquals("<table id=\"films\" style=\"\" summary=\"Name and price\">"
				+ "<caption>Our films</caption>"
				+ "<thead><tr class=\"table-row-odd\"><th>Name</th><th>Price</th><th class=\"tag\">Tag</th></tr></thead>"
				+ "<tbody>"
				+ "<tr class=\"table-row-even\"><td>Alien</td><td>2.5 &euro;</td><td class=\"tag\"><b>Alien</b></td></tr>"
				+ "<tr class=\"table-row-odd\"><td>Heat</td><td>3.0 &euro;</td><td class=\"tag\"><b>Heat</b></td></tr>"
				+ "<tr class=\"table-row-even\"><td>Up</td><td>1.5 &euro;</td><td class=\"tag\"><b>Up</b></td></tr>"
				+ "</tbody></table>", view.render().toString());
	}

	@Test
	void extraColumnsGoLeftWhenAskedFor() {
		// With false the rows carry no class, which is why the expected rows below are bare <tr>.
		View<CatalogItem> view = new View<CatalogItem>(model, new NativeHtmlTable(false));
		view.setExtraCols(List.of(tag));
		// LEFT puts the extra column before the model's columns, in the header and in every row
		// alike.
		view.setPositionOfExtraColumns(PositionOfExtraColumnsType.LEFT);

		String html = view.render().toString();
		assertTrue(html.contains("<tr><th class=\"tag\">Tag</th><th>Name</th><th>Price</th></tr>"), html);
		assertTrue(html.contains("<tr><td class=\"tag\"><b>Up</b></td><td>Up</td><td>1.5 &euro;</td></tr>"), html);
	}

	@Test
	void theSearchFieldKeepsTheRowsWithACellContainingTheText() {
		View<CatalogItem> view = new View<CatalogItem>(model, new NativeHtmlTable(false));
		view.setSearchField(true);
		// The match ignores case and the surrounding spaces, so " hEA " keeps Heat, while the
		// form's value attribute keeps the text as typed.
		view.setSearchString(" hEA ");

		String html = view.render().toString();
		assertTrue(html.startsWith("<form class=\"search-field\" method=\"get\"><input type=\"text\" name=\""
				+ TorbelorRequestFilter.SEARCH + "\" value=\" hEA \" />"), html);
		assertTrue(html.contains("<td>Heat</td>"), html);
		assertFalse(html.contains("Alien") || html.contains("<td>Up</td>"), html);

		// Any cell can match, the price cell included: "1.5" leaves only Up.
		view.setSearchString("1.5");
		assertTrue(view.render().toString().contains("<tr><td>Up</td><td>1.5 &euro;</td></tr></tbody>"));
	}

	@Test
	void withoutTheSearchFieldTheSearchTextFiltersNothing() {
		View<CatalogItem> view = new View<CatalogItem>(model, new NativeHtmlTable(false));
		// A search string without the search field filters nothing and renders no form.
		view.setSearchString("Heat");

		String html = view.render().toString();
		assertTrue(html.contains("Alien") && html.contains("Heat") && html.contains("<td>Up</td>"), html);
		assertFalse(html.contains("<form"), html);
	}

	@Test
	void aCssTableIsMadeOfDivsDisplayedAsATable() {
		// The style name is appended to the base class, giving class="table films".
		View<CatalogItem> view = new View<CatalogItem>(model, new NativeHtmlCssTable(true));
		view.setStyleName("films");
		view.setCaption("Our films");

		String html = view.render().toString();
		assertTrue(html.startsWith("<div style=\"display:table;\" class=\"table films\">"
				+ "<div style=\"display:table-caption;\" class=\"table-caption\">Our films</div>"
				+ "<div style=\"display:table-header-group;\" class=\"table-header-group\">"
				+ "<div style=\"display:table-row;\" class=\"table-row table-row-odd\">"
				+ "<div style=\"display:table-cell;\" class=\"table-cell\">Name</div>"), html);
		assertTrue(html.contains("<div style=\"display:table-row;\" class=\"table-row table-row-even\">"
				+ "<div style=\"display:table-cell;\" class=\"table-cell\">Alien</div>"), html);
		// The three closing divs end the last cell, its row and the outer table div.
		assertTrue(html.endsWith("</div></div></div>"), html);
	}

	@Test
	void aCssColumnGroupIsDisplayedAsOne() {
		assertTrue(new NativeHtmlCssTable(false).getColGroup("20", null).contains("display:table-column-group;"));
	}

	@Test
	void aListFloatsOneBoxPerRowWithoutHeader() {
		// RIGHT becomes float:right on each row's object box; the list renders no header row, only
		// a caption div.
		NativeHtmlList list = new NativeHtmlList();
		list.setDirection(ListViewDirectionType.RIGHT);
		View<CatalogItem> view = new View<CatalogItem>(model, list);
		view.setCaption("Our films");

		assertEquals("<div style=\"display:inline-block;\">"
				+ "<div class=\"table-caption\">Our films</div>"
				+ "<object style=\"float:right;\"><p>Alien</p><p>2.5 &euro;</p></object>"
				+ "<object style=\"float:right;\"><p>Heat</p><p>3.0 &euro;</p></object>"
				+ "<object style=\"float:right;\"><p>Up</p><p>1.5 &euro;</p></object>"
				+ "</div>", view.render().toString());
	}

	@Test
	void aNullWrittenIntoIdClassOrStyleIsDropped() {
		// In Java, "films" + null gives "filmsnull", and the view must drop that trailing "null"
		// from id, class and style in every representation.
		String nothing = null;
		for (View<CatalogItem> view : List.of(new View<CatalogItem>(model, new NativeHtmlTable(false)),
				new View<CatalogItem>(model, new NativeHtmlCssTable(false)),
				new View<CatalogItem>(model, new NativeHtmlList()))) {
			view.setId("films" + nothing);
			view.setStyleName("wide" + nothing);
			view.setStyle("color:red;" + nothing);

			String html = view.render().toString();
			assertFalse(html.contains("null"), html);
			assertTrue(html.contains("id=\"films\"") && html.contains("wide\"") && html.contains("color:red;\""), html);
		}
	}

	@Test
	void anHtmlTagLeavesOutNullAttributesAndEscapesValues() {
		GenericHtmlTag input = new GenericHtmlTag("input");
		input.setAttribute("name", "q");
		input.setAttribute("value", "\"Tom\" & <Jerry>");
		// An attribute set to null is left out of the tag, not rendered as id="null".
		input.setAttribute("id", null);

		assertEquals("<input name=\"q\" value=\"&quot;Tom&quot; &amp; &lt;Jerry&gt;\" />",
				input.renderStartWithEndAndClearAttributes());
		// The earlier call also cleared the attributes, so the same tag now starts bare.
		assertEquals("<input>", input.renderStart());
	}
}
