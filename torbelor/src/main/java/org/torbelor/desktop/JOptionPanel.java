package org.torbelor.desktop;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * A form of labelled rows under a title: each option is a label on the left and a component
 * (or a hint text) on the right. Text fields, combo boxes and the like take the width left by the
 * labels; buttons and check boxes keep their size. When the rows do not fit, they scroll.
 * <p>
 * The panel and its parts are transparent to the extent the panel is: callers may make it
 * transparent with <code>setOpaque(false)</code> to show what is behind.
 * <p>
 * Usage:
 * <pre>
 * JOptionPanel op = new JOptionPanel("Configure", 3, 3);
 * op.addOption("Name", new JTextField());
 * op.addOption("", "e.g. key1=value1;key2=value2;");
 * </pre>
 */
@SuppressWarnings("serial")
public class JOptionPanel extends JPanel {

	/** Holds the rows */
	private final JPanel rows;

	/** Gap between a label and its component */
	private final int hgap;

	/** Gap between two rows */
	private final int vgap;

	/** Number of rows added */
	private int rowCount = 0;

	/**
	 * Creates an empty option panel.
	 * 
	 * @param title The title shown above the rows; null or empty shows none.
	 * @param hgap The horizontal gap in pixels between a label and its component.
	 * @param vgap The vertical gap in pixels between two rows.
	 */
	public JOptionPanel(String title, int hgap, int vgap) {
		super(new BorderLayout());
		// Negative gaps become 0, since they end up in Insets.
		this.hgap = Math.max(0, hgap);
		this.vgap = Math.max(0, vgap);
		setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));

		if (title != null && title.length() > 0) {
			JLabel lTitle = new JLabel(title);
			lTitle.setName("title");
			// Bold and two points larger than the label font.
			lTitle.setFont(lTitle.getFont().deriveFont(Font.BOLD, lTitle.getFont().getSize2D() + 2f));
			lTitle.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));
			add(lTitle, BorderLayout.NORTH);
		}

		rows = new JPanel(new GridBagLayout());
		rows.setOpaque(false);
		// The rows stay at the top of a higher area.
		RowPanel view = new RowPanel();
		view.setOpaque(false);
		view.add(rows, BorderLayout.NORTH);

		JScrollPane scroller = new JScrollPane(view) {
			// Stays as transparent as the option panel.
			public boolean isOpaque() {
				return JOptionPanel.this.isOpaque();
			}
		};
		scroller.setBorder(BorderFactory.createEmptyBorder());
		scroller.setViewportBorder(BorderFactory.createEmptyBorder());
		// No horizontal scrolling: RowPanel tracks the viewport width, so the rows are laid out at
		// the visible width.
		scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scroller.getViewport().setOpaque(false);
		// One wheel or arrow step scrolls 16 pixels, the same as RowPanel's unit increment.
		scroller.getVerticalScrollBar().setUnitIncrement(16);
		add(scroller, BorderLayout.CENTER);
	}

	/**
	 * Adds a row with a label and a component.
	 * 
	 * @param label The label; may be empty, e.g. for a check box or button belonging to the row
	 * above.
	 * @param c The component.
	 */
	public void addOption(String label, JComponent c) {
		JLabel lLabel = new JLabel(label == null ? "" : label);
		lLabel.setHorizontalAlignment(SwingConstants.LEADING);
		// The label's mnemonic, if any, moves the focus to the component.
		lLabel.setLabelFor(c);

		GridBagConstraints ctr = new GridBagConstraints();
		ctr.gridx = 0;
		ctr.gridy = rowCount;
		ctr.anchor = GridBagConstraints.LINE_START;
		// The first row has no gap above; the right inset keeps hgap between the label column, as
		// wide as the widest label, and the components.
		ctr.insets = new Insets(rowCount == 0 ? 0 : vgap, 0, 0, hgap);
		rows.add(lLabel, ctr);

		ctr = new GridBagConstraints();
		ctr.gridx = 1;
		ctr.gridy = rowCount;
		// Only the component column has weight, so it takes all extra width.
		ctr.weightx = 1.0;
		ctr.anchor = GridBagConstraints.LINE_START;
		ctr.insets = new Insets(rowCount == 0 ? 0 : vgap, 0, 0, 0);
		// Buttons and check boxes keep their size; input components take the free width.
		ctr.fill = c instanceof AbstractButton ? GridBagConstraints.NONE : GridBagConstraints.HORIZONTAL;
		rows.add(c, ctr);

		// Counted after both adds so that the next row goes below.
		rowCount++;
		// Revalidates because rows may be added while the panel is shown.
		rows.revalidate();
		rows.repaint();
	}

	/**
	 * Adds a row with a label and a hint text, shown in a smaller, grey font and wrapped at the
	 * panel's width.
	 * 
	 * @param label The label; may be empty.
	 * @param text The text; line breaks (\n) are kept.
	 */
	public void addOption(String label, String text) {
		JTextArea taText = new JTextArea(text == null ? "" : text);
		taText.setName("hint");
		taText.setEditable(false);
		taText.setFocusable(false);
		taText.setLineWrap(true);
		taText.setWrapStyleWord(true);
		taText.setOpaque(false);
		taText.setBackground(new Color(0, 0, 0, 0));
		taText.setBorder(BorderFactory.createEmptyBorder());
		// The look and feel may give no label font; the text area then keeps its own. A 12 point
		// font gives 11 point italic.
		Font font = UIManager.getFont("Label.font");
		if (font != null)
			taText.setFont(font.deriveFont(Font.ITALIC, font.getSize2D() - 1f));
		Color grey = UIManager.getColor("Label.disabledForeground");
		taText.setForeground(grey != null ? grey : Color.gray);
		// A text area is no button, so it gets the full width and wraps there.
		addOption(label, taText);
	}

	/**
	 * The panel holding the rows at its top: as wide as the visible area, filling a higher area,
	 * scrolling in a lower one.
	 */
	private static class RowPanel extends JPanel implements Scrollable {

		RowPanel() {
			super(new BorderLayout());
		}

		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}

		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
			return 16;
		}

		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
			// One visible area less one unit: with 200 pixels visible a page moves 184, so 16
			// pixels stay in view; never less than 16.
			return Math.max(16, visibleRect.height - 16);
		}

		public boolean getScrollableTracksViewportWidth() {
			return true;
		}

		public boolean getScrollableTracksViewportHeight() {
			Component parent = getParent();
			// The view stretches to a higher viewport and keeps its preferred height in a lower
			// one, which then scrolls; before it is added it never stretches.
			return parent != null && parent.getHeight() > getPreferredSize().height;
		}
	}
}
