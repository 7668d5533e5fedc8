package org.torbelor.core;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.UIManager;

import org.torbelor.core.events.FormsheetCustomizationListener;

/**
 * A form: a caption, a component holding the form's contents and, below it, a button bar with
 * an OK and a Cancel button.
 * <p>
 * A form sheet is shown in a {@link JDisplayDialog} with {@link JDisplayDialog#setFormSheet(FormSheet)},
 * which takes the caption as window title and blocks until the sheet is closed. The OK button
 * calls {@link #ok()}, which closes the sheet unless a subclass does more; the Cancel button and
 * the window's close button close it without calling ok(). A sheet may be closed before it is
 * shown; showing it opens it again.
 * <p>
 * Example:
 * <pre>
 * FormSheet fs = new FormSheet("Name", null) {
 * 	public void ok() {
 * 		save(tfName.getText());
 * 		close();
 * 	}
 * };
 * fs.setComponent(tfName);
 * new JDisplayDialog(owner).setFormSheet(fs); // returns once the sheet is closed
 * </pre>
 * 
 * @see JDisplayDialog
 * @see FormsheetCustomizationListener
 */
@SuppressWarnings("serial")
public class FormSheet extends JPanel {

	/** Id of the Cancel button, see {@link #removeButton(int)}. */
	public static final int BTNID_CANCEL = -1;

	/** Id of the OK button, see {@link #removeButton(int)}. */
	public static final int BTNID_OK = -2;

	/** Name of the bound property fired on the event dispatch thread when the sheet closes. */
	static final String CLOSED_PROPERTY = "closed";

	/** Name of the bound property fired when the caption changes. */
	static final String CAPTION_PROPERTY = "caption";

	/** The caption, shown as title of the displaying window */
	private String caption = null;

	/** The form's contents, or null */
	private JComponent component = null;

	/** Holds the component and paints the background behind it */
	private final JPanel componentArea;

	/** The button bar at the bottom of the sheet */
	private final JPanel buttonBar;

	/** The panel within the button bar holding the buttons; may be the bar itself */
	private JPanel buttonPanel;

	/** The buttons by id, in display order */
	private final Map<Integer, JButton> buttons = new LinkedHashMap<Integer, JButton>();

	/** Paints the backgrounds and lays out the button bar instead of the sheet, or null */
	private FormsheetCustomizationListener customizationListener = null;

	/** Height of the button bar in pixels; 0 or less for its preferred height */
	private int buttonBarHeight = 0;

	/** Whether the sheet is closed */
	private volatile boolean closed = false;

	/** Counts the openings, so that a late close notification of an earlier showing is dropped */
	private volatile int session = 0;

	/** Guards closed and session */
	private final Object stateLock = new Object();

	/**
	 * Creates a form sheet with an OK and a Cancel button.
	 * 
	 * @param caption The caption, shown as title of the displaying window.
	 * @param component The form's contents; may be null and set later with
	 * {@link #setComponent(JComponent)}.
	 */
	public FormSheet(String caption, JComponent component) {
		super(new BorderLayout());
		this.caption = caption;

		componentArea = new JPanel(new BorderLayout()) {
			protected void paintComponent(Graphics g) {
				// Draws on a copy, so that the listener may change colour, clip or transform
				// without these leaking into the Graphics that Swing goes on to use for the
				// children.
				Graphics2D g2d = (Graphics2D) g.create();
				try {
					if (customizationListener != null)
						customizationListener.paintComponentsBackground(g2d, this);
					else
						paintDefaultBackground(g2d, this, ResourceManager.StandardResource.FORMSHEET_BACKGROUND);
				} finally {
					g2d.dispose();
				}
			}
		};
		// Not opaque, so where no background art is drawn the sheet's own background shows
		// through.
		componentArea.setOpaque(false);

		buttonBar = new JPanel() {
			public Dimension getPreferredSize() {
				Dimension d = super.getPreferredSize();
				// Only the height is overridden; the width stays the preferred one, which
				// BorderLayout ignores for SOUTH anyway.
				if (buttonBarHeight > 0)
					d.height = buttonBarHeight;
				return d;
			}

			protected void paintComponent(Graphics g) {
				Graphics2D g2d = (Graphics2D) g.create();
				try {
					if (customizationListener != null) {
						customizationListener.paintButtonBarBackground(g2d, this);
					} else {
						// False means the resource does not exist, so nothing has been drawn.
						if (!paintDefaultBackground(g2d, this, ResourceManager.StandardResource.FORMSHEET_BUTTONBAR)) {
							// Without art a line separates the bar from the contents.
							Color line = UIManager.getColor("Separator.foreground");
							g2d.setColor(line != null ? line : Color.gray);
							g2d.drawLine(0, 0, getWidth(), 0);
						}
					}
				} finally {
					g2d.dispose();
				}
			}
		};
		buttonBar.setOpaque(false);

		add(componentArea, BorderLayout.CENTER);
		add(buttonBar, BorderLayout.SOUTH);

		JButton btOk = new JButton("OK");
		btOk.setName("ok");
		btOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ok();
			}
		});
		// The map keeps insertion order, so OK is put before Cancel and appears left of it in the
		// right-aligned flow.
		buttons.put(BTNID_OK, btOk);

		JButton btCancel = new JButton("Cancel");
		btCancel.setName("cancel");
		btCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				close();
			}
		});
		buttons.put(BTNID_CANCEL, btCancel);

		// Must come after both buttons are in the map, since only buttons in the map are added to
		// the bar.
		setupButtonBar();

		// A null component leaves the area empty until setComponent is called.
		if (component != null) {
			this.component = component;
			componentArea.add(component, BorderLayout.CENTER);
		}
	}

	/**
	 * Draws a standard resource stretched over the component.
	 * 
	 * @return false if the resource does not exist, so nothing was drawn
	 */
	private static boolean paintDefaultBackground(Graphics2D g2d, JComponent c, ResourceManager.StandardResource res) {
		BufferedImage bgr = ResourceManager.getInstance().getStandardResource(res);
		if (bgr == null)
			return false;
		// A BufferedImage is fully loaded, so no image observer is needed; the image is stretched
		// to the component's size.
		g2d.drawImage(bgr, 0, 0, c.getWidth(), c.getHeight(), null);
		return true;
	}

	/**
	 * Empties the button bar, lays it out, by the customization listener if there is one, and
	 * puts the buttons back into it.
	 */
	private void setupButtonBar() {
		// The layout is reset each time, so a layout a former listener set up does not outlive it
		// when the listener changes or is removed.
		buttonBar.removeAll();
		buttonBar.setLayout(new FlowLayout(FlowLayout.RIGHT, 6, 6));
		buttonPanel = null;
		if (customizationListener != null)
			buttonPanel = customizationListener.setupButtonBar(buttonBar);
		// A listener may return null to have the buttons put straight into the bar.
		if (buttonPanel == null)
			buttonPanel = buttonBar;
		// Adding a button to a new panel takes it out of the panel it was in before, so the
		// buttons of an earlier layout move over.
		for (JButton button : buttons.values())
			buttonPanel.add(button);
		buttonBar.revalidate();
		buttonBar.repaint();
	}

	/**
	 * Returns the caption.
	 * 
	 * @return The caption, shown as title of the displaying window; may be null.
	 */
	public String getCaption() {
		return caption;
	}

	/**
	 * Sets the caption. A displaying {@link JDisplayDialog} takes it as its title.
	 * 
	 * @param caption The new caption.
	 */
	public void setCaption(String caption) {
		String old = this.caption;
		this.caption = caption;
		// Fires nothing when old and new caption are equal and not null.
		firePropertyChange(CAPTION_PROPERTY, old, caption);
	}

	/**
	 * Sets the form's contents, replacing the former ones. The component fills the sheet above
	 * the button bar.
	 * 
	 * @param component The new contents; null leaves the area empty.
	 */
	public void setComponent(JComponent component) {
		if (this.component != null)
			componentArea.remove(this.component);
		this.component = component;
		if (component != null)
			componentArea.add(component, BorderLayout.CENTER);
		componentArea.revalidate();
		componentArea.repaint();
	}

	/**
	 * Sets the height the button bar takes at the bottom of the sheet.
	 * 
	 * @param height The height in pixels; 0 or less gives the bar its preferred height.
	 */
	public void setButtonbarPosition(int height) {
		buttonBarHeight = height;
		buttonBar.revalidate();
		// The sheet is revalidated too, because the sheet's own BorderLayout decides the height of
		// the SOUTH bar.
		revalidate();
	}

	/**
	 * Sets the listener that paints the backgrounds of the component area and the button bar and
	 * lays out the button bar. The bar is laid out again at once, the present buttons moving into
	 * the panel {@link FormsheetCustomizationListener#setupButtonBar(JPanel)} returns.
	 * 
	 * @param listener The listener; null restores the default look.
	 */
	public void setFormsheetCustomizationListener(FormsheetCustomizationListener listener) {
		customizationListener = listener;
		setupButtonBar();
		repaint();
	}

	/**
	 * Removes a button from the button bar.
	 * 
	 * @param id The button's id: {@link #BTNID_CANCEL} (-1) or {@link #BTNID_OK} (-2). Unknown ids
	 * and buttons removed before are ignored.
	 */
	public void removeButton(int id) {
		// Removing the button from the map also keeps a later setupButtonBar from adding it again.
		JButton button = buttons.remove(id);
		if (button == null)
			return;
		Container parent = button.getParent();
		if (parent != null) {
			parent.remove(button);
			parent.revalidate();
			parent.repaint();
		}
		JRootPane rootPane = getRootPane();
		// The default button is cleared, so that Enter does not press a button that is no longer
		// shown.
		if (rootPane != null && rootPane.getDefaultButton() == button)
			rootPane.setDefaultButton(null);
	}

	/**
	 * Called by the OK button. Closes the sheet; subclasses that override this to take over the
	 * form's values call {@link #close()} when done.
	 */
	public void ok() {
		close();
	}

	/**
	 * Closes the sheet: the {@link JDisplayDialog} showing it goes away, and its
	 * {@link JDisplayDialog#setFormSheet(FormSheet)} returns. May be called from any thread, and
	 * before the sheet is shown. Closing a closed sheet does nothing.
	 */
	public void close() {
		final int closedSession;
		// The check and the set happen under one lock, so concurrent closes fire only one
		// notification.
		synchronized (stateLock) {
			if (closed)
				return;
			closed = true;
			// Remembers the showing this close belongs to, so that a later open can make a queued
			// notification void.
			closedSession = session;
		}
		if (EventQueue.isDispatchThread()) {
			// Old and new values differ, so the event is always delivered; the listeners run on
			// the event dispatch thread in every case.
			firePropertyChange(CLOSED_PROPERTY, false, true);
		} else {
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					// A sheet opened again meanwhile is not affected by this close.
					if (closed && session == closedSession)
						firePropertyChange(CLOSED_PROPERTY, false, true);
				}
			});
		}
	}

	/**
	 * Whether the sheet is closed.
	 */
	boolean isClosed() {
		return closed;
	}

	/**
	 * Opens the sheet, also one that was closed before; called when it is shown.
	 */
	void open() {
		synchronized (stateLock) {
			// Bumping the session voids any notification still queued for an earlier close.
			closed = false;
			session++;
		}
	}

	/**
	 * Makes the OK button the default button of the window the sheet is shown in, so that Enter
	 * in a text field presses it.
	 */
	public void addNotify() {
		super.addNotify();
		JButton btOk = buttons.get(BTNID_OK);
		JRootPane rootPane = getRootPane();
		// Only while OK is still present; a removed OK is never made the default button.
		if (btOk != null && rootPane != null)
			rootPane.setDefaultButton(btOk);
	}

	public void removeNotify() {
		JRootPane rootPane = getRootPane();
		// The default button is cleared only if it is this sheet's OK button, so another sheet's
		// default button stays set.
		if (rootPane != null && rootPane.getDefaultButton() != null && rootPane.getDefaultButton() == buttons.get(BTNID_OK))
			rootPane.setDefaultButton(null);
		super.removeNotify();
	}
}
