package org.torbelor.desktop.renderer;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

/**
 * The cell component of an {@link AbstractListViewRenderer}. A renderer fills it with its parts
 * once and then only changes their values. It paints an element as a shelf compartment: a light
 * back wall, darker to the bottom, standing on a wooden board; a selected element gets the
 * list's selection colour as back wall. A separator is painted plain.
 */
public class RenderComponent extends JPanel {

    private static final long serialVersionUID = 1L;

    private static final Color BOARD = new Color(150, 111, 72);

    private static final Color BOARD_EDGE = new Color(96, 66, 38);

    /**
     * What the component renders; the same object as the renderer's renderContext while it renders
     * into this component.
     */
    public RenderContext renderContext;

    boolean selected = false;

    Color selectionColor = null;

    /**
     * Creates an empty cell component.
     * 
     * @param renderContext Its render context.
     */
    public RenderComponent(RenderContext renderContext) {
        // There is no layout here; the renderer sets one when it fills the cell.
        super(null);
        this.renderContext = renderContext;
        setOpaque(true);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Headers, and a cell without context, are painted by the panel as a plain background.
        if (renderContext == null || renderContext.elementType != RenderContext.ELEMENT) {
            super.paintComponent(g);
            return;
        }
        // Works on a copy so that the hint and the paints do not leak to the children, which are
        // painted with g afterwards.
        Graphics2D g2d = (Graphics2D) g.create();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int w = getWidth();
        int h = getHeight();
        // The board is a 40th of the height and at least 4 pixels. For example, 190 gives 4 and
        // 400 gives 10.
        int board = Math.max(4, h / 40);
        // Falls back to the light wall when the cell is not selected or no selection colour was
        // given.
        Color wall = (selected && selectionColor != null) ? selectionColor : new Color(236, 236, 240);
        g2d.setPaint(new GradientPaint(0, 0, wall.brighter(), 0, h - board, wall.darker()));
        g2d.fillRect(0, 0, w, h - board);
        g2d.setPaint(new GradientPaint(0, h - board, BOARD, 0, h, BOARD_EDGE));
        g2d.fillRect(0, h - board, w, board);
        // The side walls of the compartment.
        g2d.setColor(BOARD_EDGE);
        // w - 1 and h - 1 are the last pixel column and row inside the cell.
        g2d.drawLine(0, 0, 0, h - 1);
        g2d.drawLine(w - 1, 0, w - 1, h - 1);
        g2d.dispose();
    }
}
