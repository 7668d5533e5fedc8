/*
 * Checks rounding of IntegerValue, how AbstractCurrency.format shows a value as hundredths of a
 * currency, and that a catalog keeps each video's value, category and cover image across
 * DataShop.reopen().
 */
package org.torbelor.core.data;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.torbelor.core.data.DataShop.Video;

/**
 * Values, amounts and categories: rounding, formatting, and how items keep them.
 */
class ValueTest {

	@BeforeAll
	static void start() {
		DataShop.start();
	}

	@AfterAll
	static void stop() {
		DataShop.stop();
	}

	@Test
	void anIntegerValueTakesTheNearestWholeNumber() {
		assertEquals(255, new IntegerValue(2.55 * 100).getValue(), "2.55 * 100 is 254.99999999999997");
		// Halves round up toward positive infinity: 2.5 gives 3, and -2.5 gives -2, not -3.
		assertEquals(3, new IntegerValue(2.5).getValue());
		assertEquals(-2, new IntegerValue(-2.5).getValue());
		// 1e10 is beyond the int range, so construction fails rather than wrapping around.
		assertThrows(ArithmeticException.class, () -> new IntegerValue(1e10));
	}

	@Test
	void anAmountIsFormattedFromHundredths() {
		// 250 hundredths become 2.50; the German format writes a comma and a non-breaking space
		// before the euro sign.
		assertEquals("2,50\u00a0€", AbstractCurrency.format(NumberFormat.getCurrencyInstance(Locale.GERMANY), new IntegerValue(250)));
		assertEquals("$19.99", AbstractCurrency.format(NumberFormat.getCurrencyInstance(Locale.US), new DoubleValue(1999)));
		// A null value formats as the empty string.
		assertEquals("", AbstractCurrency.format(NumberFormat.getCurrencyInstance(Locale.US), null));
		// A null format falls back to the default locale's currency format, so 25 hundredths match
		// format(0.25).
		assertEquals(NumberFormat.getCurrencyInstance().format(0.25), AbstractCurrency.format(null, new IntegerValue(25)));
	}

	@Test
	void anItemKeepsItsValueCategoryAndImageAcrossAReopen() throws Exception {
		// A 4 by 3 PNG is written beside the database folder so its URI can be stored with a
		// video.
		File png = new File(new File(System.getProperty("torbelor.database.folder")).getParentFile(), "data-cover.png");
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
		CatalogImpl<Video> videos = DataShop.videos();
		QuoteValue quote = new QuoteValue(new IntegerValue(200), new DoubleValue(2.5));
		videos.add(new Video("Heat", quote, png.toURI(), new Category("Thriller")), null);
		videos.add(new Video("Alien", new IntegerValue(1250), null, new Category("Thriller")), null);
		// Gone has no value and points to an image file that does not exist.
		videos.add(new Video("Gone", null, new File(png.getParentFile(), "missing.png").toURI(), null), null);

		// Reopening makes every value below come from the database, not from the objects added
		// above.
		DataShop.reopen();
		CatalogImpl<Video> again = DataShop.videos();
		Video heat = again.get("Heat", null, false);
		assertEquals(quote, heat.getValue());
		assertEquals(new Category("Thriller"), heat.getCategory());
		assertEquals(List.of(4, 3), List.of(heat.getImage().getWidth(null), heat.getImage().getHeight(null)));
		assertEquals(new IntegerValue(1250), again.get("Alien", null, false).getValue());
		Video gone = again.get("Gone", null, false);
		assertNull(gone.getValue());
		assertNull(gone.getImage(), "an image that cannot be read is none");
	}
}
