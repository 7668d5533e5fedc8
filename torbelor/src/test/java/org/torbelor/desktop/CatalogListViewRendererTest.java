/*
 * Checks the catalog list renderer, one static instance with the BEHIND shadow and the German
 * locale, by calling it like a JList would. part() picks child components of the returned cell by
 * type to read its text, price and image. The first test paints a real frame into a BufferedImage
 * and scans a column of pixels. The others check price formatting and the pixels and sizes
 * produced by the two shadow filters; filter() appends the width and height to the pixel array it
 * returns.
 */
package org.torbelor.desktop;

import static org.junit.jupiter.api.Assertions.*;
import static org.torbelor.desktop.Shelf.FRUIT;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.torbelor.core.data.CatalogItemImpl;
import org.torbelor.core.data.DoubleValue;
import org.torbelor.core.data.IntegerValue;
import org.torbelor.core.data.QuoteValue;
import org.torbelor.core.data.Value;
import org.torbelor.desktop.imagefilter.FrontShadowFilter;
import org.torbelor.desktop.imagefilter.MirrorShadowFilter;
import org.torbelor.desktop.models.CountingStockListModel.CountingStockListItem;
import org.torbelor.desktop.renderer.AbstractListViewRenderer.CategoryItem;
import org.torbelor.desktop.renderer.CatalogListViewRenderer;
import org.torbelor.desktop.renderer.CatalogListViewRenderer.ShadowStyle;
import org.torbelor.desktop.renderer.RenderComponent;

/**
 * Catalog items drawn as shelf cells: image with its shadow, name and price in the locale's
 * currency; category headers as separators. Painting needs a display (Xvfb).
 */
class CatalogListViewRendererTest {

	/** An item that is never stored, with a value of any kind and an image file. */
	static class Item extends CatalogItemImpl {
		/**
		 * A null file gives the item no image URI; otherwise the file's URI is used.
		 */
		Item(String name, Value value, File image) {
			super(name, value, image == null ? null : image.toURI());
		}

		@Override
		protected CatalogItemImpl getShallowClone() {
			return null;
		}
	}

	/**
	 * Shared by every test, so a cell taken from it is the same component each time it is asked
	 * for.
	 */
	private static final CatalogListViewRenderer RENDERER = new CatalogListViewRenderer(ShadowStyle.BEHIND, Locale.GERMANY);

	/** A 40 x 60 picture: red, with a blue band at the bottom. */
	private static File picture() throws Exception {
		BufferedImage img = new BufferedImage(40, 60, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 40, 60);
		g.setColor(Color.BLUE);
		// The band covers rows 50 to 59, so it is the first part the mirror reflects.
		g.fillRect(0, 50, 40, 10);
		g.dispose();
		// Written relative to the working directory, replacing any earlier copy.
		File f = new File("target/renderer-picture.png");
		ImageIO.write(img, "png", f);
		return f;
	}

	private static RenderComponent cell(JList<Object> list, int index) {
		// Asks for an unselected cell without focus.
		return (RenderComponent) RENDERER.getListCellRendererComponent(list, list.getModel().getElementAt(index), index, false, false);
	}

	/**
	 * Returns the first child of the type in component order, or null; with several labels the
	 * first one is the one checked.
	 */
	private static <T extends Component> T part(RenderComponent cell, Class<T> type) {
		for (Component c : cell.getComponents()) {
			if (type.isInstance(c))
				return type.cast(c);
		}
		return null;
	}

	/**
	 * Renders one item in a list with the 190-pixel cells used elsewhere and returns the text of
	 * the cell's first label.
	 */
	private static String price(Value v) {
		JList<Object> list = new JList<Object>(new Object[] { new Item("X", v, null) });
		list.setFixedCellHeight(190);
		return part(cell(list, 0), JLabel.class).getText();
	}

	/** The pixels of an image run through a filter, with its size at the end. */
	private static int[] filter(BufferedImage img, ImageFilter f) throws Exception {
		Image filtered = Toolkit.getDefaultToolkit().createImage(new FilteredImageSource(img.getSource(), f));
		// Width and height -1 grab the whole image; true asks for default ARGB ints.
		PixelGrabber pg = new PixelGrabber(filtered, 0, 0, -1, -1, true);
		assertTrue(pg.grabPixels(5000));
		int[] px = (int[]) pg.getPixels();
		// For a 9 x 16 result the array holds 144 pixels, then 9 and 16.
		int[] rt = java.util.Arrays.copyOf(px, px.length + 2);
		rt[px.length] = pg.getWidth();
		rt[px.length + 1] = pg.getHeight();
		return rt;
	}

	// ///////////////////////////////////////////////////////
	// the job
	// ///////////////////////////////////////////////////////

	@Test
	void itemsAreShelfCellsWithImageMirrorNameAndPriceAndHeadersAreSeparators() throws Exception {
		Item apple = new Item("Apple", new DoubleValue(2.55), picture());
		CategoryItem fruit = new CategoryItem(FRUIT);
		// The count appears in the header, so it reads "Fruit (2)".
		fruit.count = 2;
		// A stock entry wraps a catalog item with a count of 4; its cell must show the wrapped
		// item.
		Object[] entries = { fruit, apple, new CountingStockListItem(new Item("Pear", new IntegerValue(120), null), 4) };
		// Three rows of 190 pixels in a 150-pixel column, one per entry, so Apple's cell spans y
		// 190 to 379.
		BufferedImage shot = new BufferedImage(150, 3 * 190, BufferedImage.TYPE_INT_ARGB);
		JList<Object> list = new JList<Object>(entries);
		// Built, shown and painted on the event dispatch thread; the frame makes the list
		// displayable, is painted into shot and then disposed.
		SwingUtilities.invokeAndWait(() -> {
			list.setFixedCellWidth(150);
			list.setFixedCellHeight(190);
			list.setCellRenderer(RENDERER);
			JFrame frame = new JFrame();
			frame.add(list);
			frame.pack();
			frame.setVisible(true);
			list.paint(shot.getGraphics());
			frame.dispose();
		});
		// ImagePanel processes its image when painted, then queues a repaint: paint once more
		Thread.sleep(300);

		assertEquals("Fruit (2)", part(cell(list, 0), JLabel.class).getText());
		RenderComponent a = cell(list, 1);
		assertEquals("Apple", part(a, JTextPane.class).getText());
		// The German currency format may put a no-break space before €, so it is turned into a
		// plain space before comparing.
		assertEquals("2,55 €", part(a, JLabel.class).getText().replace('\u00a0', ' '));
		// The panel must show the item's own Image object, not a copy.
		assertSame(apple.getImage(), part(a, ImagePanel.class).getDisplayedImage());
		assertEquals("Pear", part(cell(list, 2), JTextPane.class).getText(), "a stock entry shows its catalog item");
		assertSame(a, cell(list, 1), "a cell is built once and then given its values");

		// the picture stands in the cell's image area with its mirror image below it
		int x = 75;
		int top = -1, blue = -1, mirror = -1;
		for (int y = 190; y < 380; y++) {
			Color c = new Color(shot.getRGB(x, y));
			if (top < 0 && c.getRed() > 200 && c.getGreen() < 60)
				top = y;
			if (top > 0 && blue < 0 && c.getBlue() > 200 && c.getRed() < 60)
				blue = y;
			if (blue > 0 && mirror < 0 && c.getRed() > 60 && c.getBlue() > c.getRed() + 30)
				mirror = y;
		}
		// All three must lie in the cell in that order: picture, then its band, then the mirror
		// below.
		assertTrue(top > 190 && blue > top && mirror > blue, "picture at " + top + ", its band at " + blue + ", mirrored at " + mirror);
	}

	// ///////////////////////////////////////////////////////
	// the rules
	// ///////////////////////////////////////////////////////

	@Test
	void pricesAreHundredthsOfTheCurrencyAndAQuoteShowsItsOffer() {
		// An IntegerValue counts hundredths (250 shows as 2,50 €), a DoubleValue whole units, and
		// a QuoteValue shows its second value. An item with no value gets an empty label.
		assertEquals("2,50 €", price(new IntegerValue(250)).replace('\u00a0', ' '));
		assertEquals("2,55 €", price(new DoubleValue(2.55)).replace('\u00a0', ' '));
		assertEquals("3,00 €", price(new QuoteValue(null, new IntegerValue(300))).replace('\u00a0', ' '));
		assertEquals("", price(null));
	}

	@Test
	void theMirrorAddsAFadingReflectionOfAThirdOfTheHeight() throws Exception {
		// A 9 x 12 opaque gradient whose red rises by 20 per row, from 0 to 220, so each mirrored
		// row can be recognised.
		BufferedImage img = new BufferedImage(9, 12, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 12; y++)
			for (int x = 0; x < 9; x++)
				img.setRGB(x, y, 0xff000000 | (y * 20) << 16);
		int[] px = filter(img, new MirrorShadowFilter());
		assertEquals(9, px[px.length - 2]);
		// The height grows from 12 to 16, that is by a third of 12.
		assertEquals(16, px[px.length - 1]);
		assertEquals(img.getRGB(4, 7), px[7 * 9 + 4], "the image is unchanged");
		// Row 12, the first below the image, repeats row 11 (red 220) with alpha 0x59, which is
		// 89, about 35 percent of 255.
		assertEquals(0x59000000 | (11 * 20) << 16, px[12 * 9 + 4], "the bottom row mirrored at 35 percent");
		// Row 13 repeats row 10 (red 200), so the reflection runs upwards through the image.
		assertEquals((10 * 20) << 16, px[13 * 9 + 4] & 0xffffff);
		assertTrue((px[15 * 9 + 4] >>> 24) < (px[13 * 9 + 4] >>> 24), "fading");
	}

	@Test
	void theFrontShadowFallsDownToTheRightBehindTheImage() throws Exception {
		// A 100 x 120 fully opaque yellow image; the filter widens and heightens it by 6 pixels
		// each, to 106 x 126.
		BufferedImage img = new BufferedImage(100, 120, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 120; y++)
			for (int x = 0; x < 100; x++)
				img.setRGB(x, y, 0xffffff00);
		int[] px = filter(img, new FrontShadowFilter());
		int w = px[px.length - 2];
		assertEquals(106, w);
		assertEquals(126, px[px.length - 1]);
		assertEquals(0xffffff00, px[60 * w + 50], "the opaque image covers its shadow");
		// Column 100, row 60 is just right of the image, inside the added margin where only the
		// shadow is drawn.
		int shadow = px[60 * w + 100];
		assertEquals(0, shadow & 0xffffff, "black");
		assertTrue((shadow >>> 24) > 60 && (shadow >>> 24) <= 128, "half transparent: " + (shadow >>> 24));
		// Row 1 of the same margin must be far fainter than row 60, under half its alpha.
		assertTrue((px[w + 101] >>> 24) < (shadow >>> 24) / 2, "it starts lower than the image");
	}
}
