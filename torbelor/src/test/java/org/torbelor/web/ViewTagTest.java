/*
 * Renders a CatalogTableModel over the WebShop films through TableTag, CssTableTag and ListTag,
 * with each tag run on a mock page and its output compared. The tests also check ImageTag's inline
 * PNG, how a RenderSettingsConfigurator combines with the tag's own settings, that a reused tag
 * keeps nothing from its last model, and how posted and preset search texts choose the rows.
 * Before each test the database is cleared and a new model is built from the film catalog.
 */
package org.torbelor.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockPageContext;
import org.torbelor.core.data.CatalogImpl;
import org.torbelor.core.data.database.PersistenceManager;
import org.torbelor.core.data.interfaces.CatalogItem;
import org.torbelor.desktop.models.CatalogTableModel;
import org.torbelor.web.WebShop.Film;
import org.torbelor.web.WebShop.FilmTED;
import org.torbelor.web.enums.ListViewDirectionType;
import org.torbelor.web.helper.RenderSettingsConfigurator;
import org.torbelor.web.html.AbstractExtraColumn;
import org.torbelor.web.taglib.ImageTag;
import org.torbelor.web.taglib.view.CssTableTag;
import org.torbelor.web.taglib.view.ListTag;
import org.torbelor.web.taglib.view.TableTag;

/**
 * Job 2: the view tags render a model with its render settings and extra columns, ImageTag for item
 * images; then the rules they rest on.
 */
class ViewTagTest {

	/**
	 * Rebuilt before each test from a freshly filled catalog.
	 */
	private CatalogTableModel model;

	/** The image column of the videoautomat (CatalogItemImageEC). */
	static class ImageColumn extends AbstractExtraColumn<CatalogItem> {

		ImageColumn() {
			// The empty title renders as an empty header cell.
			super("", null);
		}

		@Override
		public String getCellContent(CatalogItem item) {
			// A new ImageTag per cell; in the expected table only Alien's cell holds an img, and
			// Heat and Up get empty cells.
			ImageTag it = new ImageTag();
			it.setImage(item.getImage());
			it.setAlt(item.getName());
			it.setHeight("60");
			it.setWidth("40");
			return it.render().toString();
		}
	}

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
		CatalogImpl<Film> films = WebShop.films();
		// Rows are in name order: Alien, Heat, Up.
		model = new CatalogTableModel(films, null, null, new FilmTED());
	}

	@Test
	void theTableTagRendersTheModelWithItsSettingsAndItemImages() throws Exception {
		MockPageContext pc = WebShop.page();
		TableTag<CatalogItem> table = new TableTag<CatalogItem>();
		table.setAbstractTableModel(model);
		table.setCaption("Our films");
		table.setZebraStyle(true);
		table.setExtraCols(List.of(new ImageColumn()));
		WebShop.run(table, pc, null);

		String html = WebShop.output(pc);
		// With zebra style the header row is odd and the body rows alternate from even; prices
		// render as in "2.5 &euro;".
		assertTrue(html.startsWith("<table style=\"\" summary=\"\"><caption>Our films</caption>"
				+ "<thead><tr class=\"table-row-odd\"><th>Name</th><th>Price</th><th></th></tr></thead>"
				+ "<tbody><tr class=\"table-row-even\"><td>Alien</td><td>2.5 &euro;</td><td><img src=\"data:image/png;base64,"),
				html);
		assertTrue(html.endsWith("\" alt=\"Alien\" height=\"60\" width=\"40\" /></td></tr>"
				+ "<tr class=\"table-row-odd\"><td>Heat</td><td>3.0 &euro;</td><td></td></tr>"
				+ "<tr class=\"table-row-even\"><td>Up</td><td>1.5 &euro;</td><td></td></tr></tbody></table>"), html);
	}

	@Test
	void theImageTagInlinesTheImageAsPng() throws Exception {
		// Decodes Alien's cell image and expects it 6 by 4 with an opaque red bottom-right pixel.
		Matcher m = Pattern.compile("src=\"data:image/png;base64,([^\"]+)\"")
				.matcher(new ImageColumn().getCellContent((CatalogItem) model.getRecord(0)));
		assertTrue(m.find());
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(m.group(1))));
		assertEquals(6, image.getWidth());
		assertEquals(4, image.getHeight());
		assertEquals(0xffff0000, image.getRGB(5, 3));

		ImageTag tag = new ImageTag();
		// An AWT image loaded from a 3 by 2 PNG file is also inlined as PNG; with no alt set, it
		// renders alt="".
		tag.setImage(Toolkit.getDefaultToolkit().createImage(Images.png(3, 2).toURL()));
		m = Pattern.compile("src=\"data:image/png;base64,([^\"]+)\" alt=\"\" />").matcher(tag.render());
		assertTrue(m.find());
		assertEquals(3, ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(m.group(1)))).getWidth());
	}

	@Test
	void theConfiguratorFillsWhatTheTagLeavesOpenAndItsCaptionWins() throws Exception {
		// The tag's own style overrides the configurator's. The configurator supplies the class
		// and the summary the tag leaves unset, and its caption overrides the tag's.
		RenderSettingsConfigurator<CatalogItem> settings = new RenderSettingsConfigurator<CatalogItem>();
		settings.setStyleName("settings");
		settings.setStyle("color:blue;");
		settings.setCaption("Settings' caption");
		settings.setSummary("Settings' summary");

		MockPageContext pc = WebShop.page();
		TableTag<CatalogItem> table = new TableTag<CatalogItem>();
		table.setAbstractTableModel(model);
		table.setRenderSettingsConfigurator(settings);
		table.setStyle("color:red;");
		table.setCaption("Tag's caption");
		WebShop.run(table, pc, null);

		String html = WebShop.output(pc);
		assertTrue(html.startsWith("<table class=\"settings\" style=\"color:red;\" summary=\"Settings' summary\">"
				+ "<caption>Settings' caption</caption>"), html);
	}

	@Test
	void aReusedTagForgetsItsLastModel() throws Exception {
		TableTag<CatalogItem> table = new TableTag<CatalogItem>();
		table.setAbstractTableModel(model);
		table.setCaption("First");
		WebShop.run(table, WebShop.page(), null);

		MockPageContext pc = WebShop.page();
		// Clears the database before the second model, so the first catalog cannot leak into the
		// output.
		PersistenceManager.getInstance().clearDatabase();
		CatalogImpl<Film> other = new CatalogImpl<Film>(new org.torbelor.core.data.CatalogIdentifier<Film>("other"));
		other.add(new Film("Brazil", 4, null), null);
		table.setAbstractTableModel(new CatalogTableModel(other, null, null, new FilmTED()));
		// The second run sets no caption, so "First" must not carry over from the first run.
		WebShop.run(table, pc, null);

		String html = WebShop.output(pc);
		assertTrue(html.contains("<td>Brazil</td>"), html);
		assertFalse(html.contains("Alien") || html.contains("First"), html);
	}

	@Test
	void thePositionOfTheExtraColumnsIsTakenInAnyCase() throws Exception {
		MockPageContext pc = WebShop.page();
		CssTableTag<CatalogItem> table = new CssTableTag<CatalogItem>();
		table.setAbstractTableModel(model);
		table.setExtraCols(List.of(new AbstractExtraColumn<CatalogItem>("First", null) {
			@Override
			public String getCellContent(CatalogItem item) {
				return "1";
			}
		}));
		// "left" puts the extra column's header before the model's Name column.
		table.setPositionOfExtraColumns("left");
		WebShop.run(table, pc, null);

		assertTrue(WebShop.output(pc).contains("<div style=\"display:table-cell;\" class=\"table-cell\">First</div>"
				+ "<div style=\"display:table-cell;\" class=\"table-cell\">Name</div>"));
	}

	@Test
	void theListTagFloatsItsRowsTheWayAskedFor() throws Exception {
		MockPageContext pc = WebShop.page();
		ListTag<CatalogItem> list = new ListTag<CatalogItem>();
		list.setAbstractTableModel(model);
		// RIGHT floats each row's object to the right, and the list renders no header row at all.
		list.setViewDirection(ListViewDirectionType.RIGHT);
		WebShop.run(list, pc, null);

		String html = WebShop.output(pc);
		assertTrue(html.contains("<object style=\"float:right;\"><p>Heat</p><p>3.0 &euro;</p></object>"), html);
		assertFalse(html.contains("<th") || html.contains("Name"), html);
	}

	@Test
	void aPostedSearchTextFiltersTheRows() throws Exception {
		MockHttpServletRequest request = WebShop.get(new MockHttpSession());
		// The posted text "alien" wins over the tag's preset "up", fills the field, and matches
		// Alien regardless of case.
		request.addParameter(TorbelorRequestFilter.SEARCH, "alien");
		String html = WebShop.request(request, pc -> {
			TableTag<CatalogItem> table = new TableTag<CatalogItem>();
			table.setAbstractTableModel(model);
			table.setSearchField(true);
			table.setSearchString("up");
			WebShop.run(table, pc, null);
		});

		assertTrue(html.contains("value=\"alien\""), html);
		assertTrue(html.contains("<td>Alien</td>"), html);
		assertFalse(html.contains("Heat") || html.contains("<td>Up</td>"), html);
	}

	@Test
	void thePagesSearchStringFiltersTheRowsUntilTheUserSearches() throws Exception {
		MockPageContext pc = WebShop.page();
		TableTag<CatalogItem> table = new TableTag<CatalogItem>();
		table.setAbstractTableModel(model);
		table.setSearchField(true);
		// With nothing posted, the preset string both filters the rows and fills the search field.
		table.setSearchString("heat");
		WebShop.run(table, pc, null);

		String html = WebShop.output(pc);
		assertTrue(html.contains("value=\"heat\"") && html.contains("<td>Heat</td>"), html);
		assertFalse(html.contains("Alien") || html.contains("<td>Up</td>"), html);
	}

	@Test
	void ofTwoPostedSearchTextsTheOneTheUserChangedWins() throws Exception {
		MockHttpServletRequest request = WebShop.get(new MockHttpSession());
		// Two values arrive. SEARCH_PREVIOUS marks "up" as the one left unchanged, so "heat" is
		// taken and printed through findAttribute.
		request.addParameter(TorbelorRequestFilter.SEARCH, "up", "heat");
		request.addParameter(TorbelorRequestFilter.SEARCH_PREVIOUS, "up");

		assertEquals("heat", WebShop.request(request,
				pc -> pc.getOut().print(pc.findAttribute(TorbelorRequestFilter.SEARCH))));
	}
}
