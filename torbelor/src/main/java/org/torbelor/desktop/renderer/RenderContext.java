package org.torbelor.desktop.renderer;

import java.awt.Component;

/**
 * What an {@link AbstractListViewRenderer} renders at the moment: the list entry, the cell
 * component and whether the cell component was built for such an entry before.
 */
public class RenderContext {

    /**
     * Element type of a list entry.
     */
    public static final int ELEMENT = 10;

    /**
     * Element type of a category header (a separator).
     */
    public static final int SEPARATOR = 20;

    /**
     * The entry rendered: for an element the object shown (a catalog item), for a separator the
     * {@link AbstractListViewRenderer.CategoryItem}.
     */
    public Object object;

    /**
     * The component the cell is drawn in; its size is the cell's size.
     */
    public Component component;

    /**
     * {@link #ELEMENT} or {@link #SEPARATOR}.
     */
    public int elementType;

    /**
     * true if the cell component already holds the parts built for this element type, which then
     * only need the entry's values.
     */
    public boolean rerender;
}
