package org.torbelor.desktop.renderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import org.torbelor.core.data.Category;
import org.torbelor.desktop.models.CountingStockListModel;

/**
 * The base of the list view renderers: a {@link ListCellRenderer} that draws each list entry in
 * a cell component of its own ({@link RenderComponent}), built once by the subclass and then only
 * given the entry's values.
 * <p>
 * For each cell it sets {@link #renderContext} (the entry, the cell component sized to the cell,
 * the element type, and whether the component was built before) and calls {@link #render()}.
 * Entries of the type {@link CategoryItem}, the category headers the list models insert, are
 * separators, which {@link #renderSeperator()} draws; every other entry is an element. An entry
 * of a {@link CountingStockListModel} is rendered as its catalog item.
 * <p>
 * The cell size is the list's fixed cell size where it has one, else 150 x 190 pixels for an
 * element and a line of text for a separator. A renderer keeps the cell components of one list.
 */
public abstract class AbstractListViewRenderer implements ListCellRenderer<Object> {

    /**
     * The header row above the entries of one category in a categorizing list model. It is a
     * {@link Category} itself, so that a model tells its headers from its entries by
     * <code>instanceof Category</code>; its name is that of the category given to the constructor.
     */
    public static class CategoryItem extends Category {

        /**
         * The category.
         */
        public Category category;

        /**
         * The header's number in the list, 0 for the first header.
         */
        public int cacheId;

        /**
         * The number of entries under the header.
         */
        public int count;

        /**
         * @param category The category, or null to set it later.
         */
        public CategoryItem(Category category) {
            // A null category gives the header a null name, and the category can be set later.
            super(category == null ? null : category.getCategoryName());
            this.category = category;
        }

        @Override
        public String toString() {
            // Without a category the name part is empty. For example, a header with 3 entries
            // shows " (3)".
            return (category == null ? "" : category.getCategoryName()) + " (" + count + ")";
        }
    }

    private static final Dimension ELEMENT_SIZE = new Dimension(150, 190);

    /**
     * The context of the cell being rendered; the same object as workingComponent.renderContext.
     */
    protected RenderContext renderContext = null;

    /**
     * The cell component being rendered.
     */
    protected RenderComponent workingComponent = null;

    /**
     * The cell components, by row.
     */
    private final List<RenderComponent> cells = new ArrayList<RenderComponent>();

    /**
     * Builds the parts of an element in the empty workingComponent and gives them the values of
     * renderContext.object, or, if renderContext.rerender is set, only gives the values to the
     * parts already there. Separators are handed to {@link #renderSeperator()}.
     */
    protected abstract void render();

    /**
     * Draws a category header: the category's name and its number of entries, bold on a line of
     * its own.
     */
    protected void renderSeperator() {
        CategoryItem item = (CategoryItem) renderContext.object;
        JLabel label;
        // The label is reused only when the cell was built for a separator and still holds that
        // single label. Otherwise the cell is emptied and rebuilt.
        if (renderContext.rerender && workingComponent.getComponentCount() == 1
                && workingComponent.getComponent(0) instanceof JLabel) {
            label = (JLabel) workingComponent.getComponent(0);
        } else {
            workingComponent.removeAll();
            workingComponent.setLayout(new BorderLayout());
            label = new JLabel();
            label.setFont(label.getFont().deriveFont(Font.BOLD));
            label.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY),
                    BorderFactory.createEmptyBorder(4, 6, 3, 6)));
            workingComponent.add(label, BorderLayout.CENTER);
        }
        label.setText(item.toString());
    }

    public Component getListCellRendererComponent(JList<?> list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
        // The type is taken from the entry as passed in, before a counting item is swapped for its
        // catalog item.
        int type = (value instanceof CategoryItem) ? RenderContext.SEPARATOR : RenderContext.ELEMENT;
        if (value instanceof CountingStockListModel.CountingStockListItem)
            value = ((CountingStockListModel.CountingStockListItem) value).getCatalogItem();

        // Cells are cached by row. A negative index or a row not cached yet gets no cached cell.
        RenderComponent cell = (index >= 0 && index < cells.size()) ? cells.get(index) : null;
        // A cached cell is reused only if it was built for the same type. A row that turns from a
        // header into an element gets a new cell.
        boolean rerender = cell != null && cell.renderContext.elementType == type;
        if (!rerender) {
            cell = new RenderComponent(new RenderContext());
            // A cell for a negative index is built but never cached.
            if (index >= 0) {
                // Pads the cache with nulls so that set() can reach the index. For example, 2
                // cached cells and index 5 add 4 nulls.
                while (cells.size() <= index)
                    cells.add(null);
                cells.set(index, cell);
            }
        }

        Dimension size = cellSize(list, type);
        cell.setPreferredSize(size);
        // The size is set as well as the preferred size, because render() reads the cell's height
        // to size its fonts.
        cell.setSize(size);
        cell.selected = isSelected;
        cell.selectionColor = list.getSelectionBackground();
        cell.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
        cell.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());

        // Both fields must point at this cell before render(), which reads only them.
        workingComponent = cell;
        renderContext = cell.renderContext;
        renderContext.object = value;
        renderContext.component = cell;
        renderContext.elementType = type;
        renderContext.rerender = rerender;
        render();
        return cell;
    }

    private static Dimension cellSize(JList<?> list, int type) {
        int width = list.getFixedCellWidth();
        int height = list.getFixedCellHeight();
        if (width <= 0)
            width = ELEMENT_SIZE.width;
        // A header's height is its bold text plus 8 pixels: the 4 + 3 of the empty border and the
        // 1 of the matte line.
        if (height <= 0)
            height = (type == RenderContext.SEPARATOR)
                    ? list.getFontMetrics(list.getFont().deriveFont(Font.BOLD)).getHeight() + 8
                    : ELEMENT_SIZE.height;
        return new Dimension(width, height);
    }
}
