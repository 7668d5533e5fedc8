package org.torbelor.desktop;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;

/**
 * A scroll pane with a background colour and a margin of that colour around its view.
 * <p>
 * The colour shows around the view and below a view shorter than the visible area (e.g. a short
 * list) once {@link #initializeBackground()} has been called.
 * <p>
 * Unless set, its preferred size is that of the view but at most 200 x 200 pixels: a long list,
 * or a view whose cells are as wide as the list was before, does not push the other components of
 * the layout away; the pane takes the room the layout's weights give it, and scrolls.
 * <p>
 * Usage:
 * <pre>
 * JDefaultScrollPane jsp = new JDefaultScrollPane(list, Color.white, 0, 0, 0, 0);
 * jsp.initializeBackground();
 * </pre>
 */
@SuppressWarnings("serial")
public class JDefaultScrollPane extends JScrollPane {

	/** Largest preferred width taken from the view */
	private static final int MAX_PREFERRED_WIDTH = 200;

	/** Largest preferred height taken from the view */
	private static final int MAX_PREFERRED_HEIGHT = 200;

	/** The background colour */
	private final Color background;

	/**
	 * Creates the scroll pane.
	 * 
	 * @param view The component to scroll.
	 * @param background The background colour; null keeps the look and feel's.
	 * @param top The margin in pixels above the view.
	 * @param left The margin in pixels left of the view.
	 * @param bottom The margin in pixels below the view.
	 * @param right The margin in pixels right of the view.
	 */
	public JDefaultScrollPane(Component view, Color background, int top, int left, int bottom, int right) {
		super(view);
		this.background = background;
		// With all margins 0 or less no viewport border is set, and the look and feel's stays.
		if (top > 0 || left > 0 || bottom > 0 || right > 0) {
			// A matte border paints the margin in the background colour; without a colour the
			// margin is left empty and shows the scroll pane behind it.
			if (background != null)
				setViewportBorder(BorderFactory.createMatteBorder(top, left, bottom, right, background));
			else
				setViewportBorder(BorderFactory.createEmptyBorder(top, left, bottom, right));
		}
	}

	/**
	 * The view's preferred size, at most 200 x 200 pixels; a size set with setPreferredSize is
	 * kept.
	 */
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		// A size set explicitly is not clamped, e.g. 300x400 stays 300x400.
		if (isPreferredSizeSet())
			return d;
		// A view preferring 500x80 gives 200x80.
		return new Dimension(Math.min(d.width, MAX_PREFERRED_WIDTH), Math.min(d.height, MAX_PREFERRED_HEIGHT));
	}

	/**
	 * Gives the visible area and the view the background colour, so that it also fills the area
	 * below a short view.
	 */
	public void initializeBackground() {
		if (background == null)
			return;
		setBackground(background);
		getViewport().setOpaque(true);
		getViewport().setBackground(background);
		Component view = getViewport().getView();
		if (view != null)
			view.setBackground(background);
	}
}
