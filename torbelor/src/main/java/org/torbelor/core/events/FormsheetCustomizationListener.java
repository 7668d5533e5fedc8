package org.torbelor.core.events;

import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Changes the look of a {@link org.torbelor.core.FormSheet}: once set with
 * <code>FormSheet.setFormsheetCustomizationListener</code>, it paints the backgrounds of the
 * sheet's component area and button bar instead of the sheet, and lays out the button bar.
 */
public interface FormsheetCustomizationListener {

	/**
	 * Paints the background of the area that holds the sheet's component. Painting nothing
	 * leaves the area transparent.
	 * 
	 * @param g The graphics of the area; the sheet disposes it afterwards.
	 * @param c The component area.
	 */
	public void paintComponentsBackground(Graphics2D g, JComponent c);

	/**
	 * Paints the background of the sheet's button bar. Painting nothing leaves the bar
	 * transparent.
	 * 
	 * @param g The graphics of the bar; the sheet disposes it afterwards.
	 * @param c The button bar.
	 */
	public void paintButtonBarBackground(Graphics2D g, JComponent c);

	/**
	 * Lays out the empty button bar. Called whenever the listener is set.
	 * 
	 * @param buttonBar The sheet's button bar, emptied and with the sheet's default layout (a
	 * right-aligned FlowLayout).
	 * @return The panel the sheet then puts its buttons into: the bar itself or a panel added to
	 * it. With null the buttons go into the bar itself.
	 */
	public JPanel setupButtonBar(JPanel buttonBar);
}
