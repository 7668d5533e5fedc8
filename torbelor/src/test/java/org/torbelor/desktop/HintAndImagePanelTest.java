/*
 * Checks two display components on a live screen, each built and inspected on the event dispatch
 * thread. A Hint inside a frame must remove itself from its parent once its close timer runs out,
 * but not while the mouse is over it. An ImagePanel painted into an offscreen image must scale a
 * larger image to fit, centre it, and fade its edges.
 */
package org.torbelor.desktop;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.torbelor.desktop.formsheets.MessageForm.MessageFormIcon;

/**
 * The toast that closes itself, and the panel that shows an image fitted and faded (on a
 * display, e.g. Xvfb).
 */
class HintAndImagePanelTest {

	/**
	 * Runs the code on the event dispatch thread and waits until it finishes, so the assertions
	 * inside it take effect in the test.
	 */
	private static void onScreen(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/**
	 * A mouse event of the given kind at x, y, with no modifiers and a click count of 0.
	 */
	private static MouseEvent mouse(JPanel on, int id, int x, int y) {
		return new MouseEvent(on, id, System.currentTimeMillis(), 0, x, y, 0, false);
	}

	@Test
	void aHintClosesItselfButNotWhileTheMouseIsOnIt() throws Exception {
		JPanel overlay = new JPanel(new BorderLayout());
		AtomicReference<Hint> hint = new AtomicReference<Hint>();
		AtomicReference<JFrame> frame = new AtomicReference<JFrame>();
		onScreen(() -> {
			hint.set(new Hint(MessageFormIcon.INFORMATION, "Saved", "The catalog was stored.", 300));
			overlay.add(hint.get(), BorderLayout.SOUTH);
			frame.set(new JFrame());
			frame.get().add(overlay);
			frame.get().setSize(300, 200);
			frame.get().setVisible(true);
			// The mouse enters at once after the timer starts, so hovering is in effect before the
			// first 1000 ms sleep ends.
			hint.get().startCloseTimer();
			hint.get().dispatchEvent(mouse(hint.get(), MouseEvent.MOUSE_ENTERED, 10, 10));
		});
		Thread.sleep(1000);
		onScreen(() -> {
			assertSame(overlay, hint.get().getParent(), "it stays while hovered");
			hint.get().dispatchEvent(mouse(hint.get(), MouseEvent.MOUSE_EXITED, 0, 0));
		});
		Thread.sleep(1000);
		onScreen(() -> {
			assertNull(hint.get().getParent(), "it closes once the mouse has left");
			frame.get().dispose();
		});
	}

	@Test
	void anImageIsFittedCentredAndFadedAtItsEdges() throws Exception {
		// An opaque red image larger than the panel in both directions.
		BufferedImage red = new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = red.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 400, 300);
		g.dispose();
		// The capture has the panel's size and starts fully transparent, so any pixel the panel
		// does not paint keeps alpha 0.
		BufferedImage shot = new BufferedImage(100, 50, BufferedImage.TYPE_INT_ARGB);
		onScreen(() -> {
			ImagePanel panel = new ImagePanel(7);
			panel.setImage(red);
			JFrame frame = new JFrame();
			frame.setLayout(null);
			frame.add(panel);
			panel.setBounds(0, 0, 100, 50);
			frame.setSize(200, 150);
			frame.setVisible(true);
			// The scale is min(100/400, 50/300) = 1/6, giving 66 x 50. That leaves (100 - 66) / 2
			// = 17 pixels on each side.
			panel.paint(shot.getGraphics());
			frame.dispose();
		});
		// 400 x 300 fits 100 x 50 as 66 x 50, from x 17 to 82
		assertEquals(0, shot.getRGB(16, 25) >>> 24, "left of the image");
		assertEquals(0, shot.getRGB(83, 25) >>> 24, "right of the image");
		assertEquals(0xffff0000, shot.getRGB(50, 25), "the middle is unchanged");
		// The shift takes the alpha byte. The fade should rise from the image's first column (17)
		// to three pixels further in (20), and both should be below full opacity.
		int edge = shot.getRGB(17, 25) >>> 24;
		int inner = shot.getRGB(20, 25) >>> 24;
		assertTrue(edge > 0 && edge < inner && inner < 255, "faded: " + edge + " < " + inner);
	}
}
