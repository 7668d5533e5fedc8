package org.torbelor.desktop.formsheets;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.torbelor.core.Shop;

/**
 * A message or question for the user, with an icon and the buttons its type names.
 * <p>
 * {@link #show()} shows it in a modal dialog and returns the button chosen;
 * {@link #showParallel()} shows it in a non-modal one and returns at once. Both may be called
 * from any thread.
 * <p>
 * A message with a key offers "don't ask again": the answer given with that box ticked is kept
 * in {@link Shop#getPreferenceStorage()} under the key, and from then on show() returns it
 * without asking (a message of type OK is then no longer shown at all). ABORT and closing the
 * window without a button are never kept. Removing the key from the preferences asks again.
 * <p>
 * Where nothing can be shown ({@link GraphicsEnvironment#isHeadless()}: tests, a web
 * application) the message goes to the logger <code>org.torbelor.desktop.formsheets.MessageForm</code>,
 * and show() returns the answer kept for its key, else the affirmative one: YES, or OK for a
 * message of type OK.
 * <p>
 * Example:
 * <pre>
 * if (new MessageForm(null, "Empty Database", "Run data initialization?", MessageFormType.YES_NO,
 * 		MessageFormIcon.QUESTION, "pm.onconnected.initdb").show() == MessageFormResult.YES) ...
 * </pre>
 */
public class MessageForm {

	/**
	 * The buttons offered.
	 */
	public enum MessageFormType {
		/** An OK button; the result is always {@link MessageFormResult#OK}. */
		OK,
		/** Yes and No; closing the window answers {@link MessageFormResult#NO}. */
		YES_NO,
		/** Yes, No and Abort; closing the window answers {@link MessageFormResult#ABORT}. */
		YES_NO_ABORT
	}

	/**
	 * The icon shown beside the message.
	 */
	public enum MessageFormIcon {
		ERROR,
		WARNING,
		QUESTION,
		INFORMATION
	}

	/**
	 * The answer.
	 */
	public enum MessageFormResult {
		YES,
		NO,
		ABORT,
		OK
	}

	/** Receives the messages where nothing can be shown */
	private static final Logger logger = Logger.getLogger(MessageForm.class.getName());

	/** Size of the icons painted where the look and feel has none */
	private static final int ICON_SIZE = 32;

	/** Longest line of the message before it is wrapped */
	private static final int MAX_LINE_LENGTH = 70;

	private final Component owner;
	private final String title;
	private final String message;
	private final MessageFormType type;
	private final MessageFormIcon icon;
	private final String key;

	/**
	 * Creates the message; it is shown by {@link #show()} or {@link #showParallel()}.
	 * 
	 * @param owner The window (or a component in it) the dialog belongs to and is centred on, or
	 * null to centre it on the screen.
	 * @param title The window title.
	 * @param message The message; line breaks (\n) are kept, long lines wrapped.
	 * @param type The buttons offered; null counts as {@link MessageFormType#OK}.
	 * @param icon The icon; null shows none.
	 * @param key Preference key under which a "don't ask again" answer is kept, or null to
	 * always ask.
	 */
	public MessageForm(Component owner, String title, String message, MessageFormType type, MessageFormIcon icon, String key) {
		this.owner = owner;
		this.title = title;
		this.message = message;
		// Null becomes OK here, so the switches on type below never get null.
		this.type = type == null ? MessageFormType.OK : type;
		this.icon = icon;
		this.key = key;
	}

	/**
	 * Shows the message in a modal dialog and waits for the answer. An answer kept for the key
	 * is returned without showing anything.
	 * 
	 * @return The button chosen; when the window is closed without one, OK, NO or ABORT as the
	 * type allows (see {@link MessageFormType}). Where nothing can be shown, the answer kept for
	 * the key, else YES or OK.
	 */
	public MessageFormResult show() {
		// The kept answer is read before the headless check, so a headless run also returns it.
		MessageFormResult remembered = loadAnswer();
		if (GraphicsEnvironment.isHeadless()) {
			MessageFormResult rt = remembered != null ? remembered : affirmativeResult();
			log(" -> " + rt + (remembered != null ? " (answer kept under " + key + ")" : " (nothing can be shown)"));
			return rt;
		}
		if (remembered != null) {
			logger.log(Level.FINE, "\"" + title + "\": answer kept under " + key + ": " + remembered);
			return remembered;
		}

		// One-element arrays let the task, which may run on another thread, hand back the result
		// and the dialog.
		final MessageFormResult[] rt = new MessageFormResult[1];
		final JDialog[] dialog = new JDialog[1];
		Runnable task = new Runnable() {
			public void run() {
				final JCheckBox cbRemember = createRememberBox();
				final JOptionPane pane = createPane(cbRemember);
				dialog[0] = pane.createDialog(getOwnerWindow(), title);
				// Blocks input to every window of the application until the message is answered.
				dialog[0].setModalityType(JDialog.ModalityType.APPLICATION_MODAL);
				dialog[0].setResizable(true);
				dialog[0].setVisible(true);
				// setVisible returns when the dialog is closed.
				dialog[0].dispose();
				// Null means the window was closed without a button; that is never kept, and the
				// fallback is set only after saving.
				rt[0] = toResult(pane.getValue());
				if (rt[0] != null && cbRemember != null && cbRemember.isSelected())
					saveAnswer(rt[0]);
				if (rt[0] == null)
					rt[0] = closedResult();
			}
		};

		// invokeAndWait throws when called on the dispatch thread, so there the task runs
		// directly.
		if (EventQueue.isDispatchThread()) {
			task.run();
		} else {
			try {
				EventQueue.invokeAndWait(task);
			} catch (InterruptedException e) {
				// Nobody waits for the answer any more.
				Thread.currentThread().interrupt();
				// The dialog may still be open; it is null if the task has not started yet.
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						if (dialog[0] != null)
							dialog[0].dispose();
					}
				});
				return closedResult();
			} catch (InvocationTargetException e) {
				// Exceptions from the task are rethrown unwrapped to the caller of show().
				Throwable cause = e.getCause();
				if (cause instanceof RuntimeException)
					throw (RuntimeException) cause;
				if (cause instanceof Error)
					throw (Error) cause;
				throw new RuntimeException(cause);
			}
		}
		return rt[0];
	}

	/**
	 * Shows the message in a non-modal dialog and returns at once; the answer is not reported.
	 * Nothing is shown when an answer is kept for the key. Where nothing can be shown, the
	 * message is only logged.
	 */
	public void showParallel() {
		// Unlike show(), a headless run logs the message even when an answer is kept.
		if (GraphicsEnvironment.isHeadless()) {
			log("");
			return;
		}
		if (loadAnswer() != null)
			return;

		EventQueue.invokeLater(new Runnable() {
			public void run() {
				final JCheckBox cbRemember = createRememberBox();
				final JOptionPane pane = createPane(cbRemember);
				final JDialog dialog = pane.createDialog(getOwnerWindow(), title);
				dialog.setModalityType(JDialog.ModalityType.MODELESS);
				dialog.setResizable(true);
				// A modeless dialog does not block, so the answer is taken here when the pane's
				// value changes.
				pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						// The pane resets its value when it is shown.
						if (evt.getNewValue() == JOptionPane.UNINITIALIZED_VALUE)
							return;
						// Closing the window gives a value that is not a label; it becomes null
						// and is never kept.
						MessageFormResult rt = toResult(evt.getNewValue());
						if (rt != null && cbRemember != null && cbRemember.isSelected())
							saveAnswer(rt);
						dialog.dispose();
					}
				});
				dialog.setVisible(true);
			}
		});
	}

	/**
	 * Returns the icon shown for a message, also for use elsewhere (e.g. hints). Never null: the
	 * look and feel's option pane icon, or a painted one where the look and feel has none.
	 * 
	 * @param icon The kind of icon; null gives an empty icon.
	 * @return The icon.
	 */
	public static Icon getIcon(MessageFormIcon icon) {
		// The painted icon for null draws nothing but still takes 32 x 32 pixels.
		if (icon == null)
			return new PaintedIcon(null);
		String uiKey;
		switch (icon) {
			case ERROR:
				uiKey = "OptionPane.errorIcon";
				break;
			case WARNING:
				uiKey = "OptionPane.warningIcon";
				break;
			case QUESTION:
				uiKey = "OptionPane.questionIcon";
				break;
			default:
				uiKey = "OptionPane.informationIcon";
				break;
		}
		Icon rt = null;
		// If the look and feel's icon cannot be read, the painted one is used.
		try {
			rt = UIManager.getIcon(uiKey);
		} catch (RuntimeException e) {
			rt = null;
		}
		// Only image icons are taken: they paint without a component (callers pass null) and
		// have a size.
		if (rt instanceof ImageIcon && rt.getIconWidth() > 0 && rt.getIconHeight() > 0)
			return rt;
		return new PaintedIcon(icon);
	}

	/**
	 * Builds the option pane with the message, the "don't ask again" box and the buttons.
	 */
	private JOptionPane createPane(JCheckBox cbRemember) {
		String[] options = getButtonLabels();
		// With a key, the box appears below the message text.
		Object content = cbRemember == null ? String.valueOf(message) : new Object[] { String.valueOf(message), cbRemember };
		// The first button is the initial value, so Enter chooses Yes or OK.
		JOptionPane pane = new JOptionPane(content, getOptionPaneMessageType(), JOptionPane.DEFAULT_OPTION,
				icon == null ? null : getIcon(icon), options, options[0]) {
			public int getMaxCharactersPerLineCount() {
				return MAX_LINE_LENGTH;
			}
		};
		pane.setName("messageform");
		return pane;
	}

	/**
	 * The "don't ask again" box, or null for a message without key.
	 */
	private JCheckBox createRememberBox() {
		if (key == null)
			return null;
		JCheckBox cb = new JCheckBox(type == MessageFormType.OK ? "Don't show this message again" : "Remember my answer and don't ask again");
		cb.setName("remember");
		cb.setOpaque(false);
		return cb;
	}

	/**
	 * The owner's window, if it is showing.
	 */
	private Window getOwnerWindow() {
		if (owner == null)
			return null;
		// getWindowAncestor returns null for a component that is not in a window.
		Window w = owner instanceof Window ? (Window) owner : SwingUtilities.getWindowAncestor(owner);
		// A window that went away would be brought back by a dialog it owns.
		if (w == null || !w.isShowing())
			return null;
		return w;
	}

	/**
	 * These labels must match the strings in toResult, or a chosen button counts as closing the
	 * window.
	 */
	private String[] getButtonLabels() {
		switch (type) {
			case YES_NO:
				return new String[] { "Yes", "No" };
			case YES_NO_ABORT:
				return new String[] { "Yes", "No", "Abort" };
			default:
				return new String[] { "OK" };
		}
	}

	/**
	 * The result for a button label, or null when no button was chosen.
	 */
	private MessageFormResult toResult(Object value) {
		if (!(value instanceof String))
			return null;
		if (value.equals("Yes"))
			return MessageFormResult.YES;
		if (value.equals("No"))
			return MessageFormResult.NO;
		if (value.equals("Abort"))
			return MessageFormResult.ABORT;
		if (value.equals("OK"))
			return MessageFormResult.OK;
		return null;
	}

	/**
	 * The result when the window is closed without a button.
	 */
	private MessageFormResult closedResult() {
		switch (type) {
			case YES_NO:
				return MessageFormResult.NO;
			case YES_NO_ABORT:
				return MessageFormResult.ABORT;
			default:
				return MessageFormResult.OK;
		}
	}

	/**
	 * The result where nothing can be shown and no answer is kept.
	 */
	private MessageFormResult affirmativeResult() {
		return type == MessageFormType.OK ? MessageFormResult.OK : MessageFormResult.YES;
	}

	private int getOptionPaneMessageType() {
		if (icon == null)
			return JOptionPane.PLAIN_MESSAGE;
		switch (icon) {
			case ERROR:
				return JOptionPane.ERROR_MESSAGE;
			case WARNING:
				return JOptionPane.WARNING_MESSAGE;
			case QUESTION:
				return JOptionPane.QUESTION_MESSAGE;
			default:
				return JOptionPane.INFORMATION_MESSAGE;
		}
	}

	/**
	 * Whether the answer may be kept for this type: ABORT never, OK only for type OK.
	 */
	private boolean isKeepable(MessageFormResult rt) {
		// For YES_NO, OK is never kept, nor ABORT for any type.
		switch (type) {
			case YES_NO:
			case YES_NO_ABORT:
				return rt == MessageFormResult.YES || rt == MessageFormResult.NO;
			default:
				return rt == MessageFormResult.OK;
		}
	}

	/**
	 * The answer kept for the key, or null.
	 */
	private MessageFormResult loadAnswer() {
		if (key == null)
			return null;
		String value;
		try {
			value = Shop.getPreferenceStorage().loadString(key);
		} catch (RuntimeException e) {
			logger.log(Level.WARNING, "Could not read the answer kept under " + key, e);
			return null;
		}
		if (value == null)
			return null;
		try {
			// A value that is not a known result name, or cannot be kept for this type, is ignored
			// and the user is asked again.
			MessageFormResult rt = MessageFormResult.valueOf(value.trim());
			return isKeepable(rt) ? rt : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Keeps the answer under the key.
	 */
	private void saveAnswer(MessageFormResult rt) {
		if (key == null || !isKeepable(rt))
			return;
		try {
			// The enum name is stored, which loadAnswer reads back with valueOf.
			Shop.getPreferenceStorage().save(key, rt.name());
		} catch (RuntimeException e) {
			logger.log(Level.WARNING, "Could not keep the answer under " + key, e);
		}
	}

	/**
	 * Logs the message at the level its icon gives.
	 */
	private void log(String suffix) {
		// Errors log at SEVERE, warnings at WARNING, and all other icons at INFO.
		Level level = Level.INFO;
		if (icon == MessageFormIcon.ERROR)
			level = Level.SEVERE;
		else if (icon == MessageFormIcon.WARNING)
			level = Level.WARNING;
		logger.log(level, "\"" + title + "\": " + message + suffix);
	}

	/**
	 * A message icon drawn in code: a red disc with a cross, a yellow triangle with "!", a blue
	 * disc with "?" or "i", or nothing.
	 */
	private static class PaintedIcon implements Icon {

		private final MessageFormIcon kind;

		PaintedIcon(MessageFormIcon kind) {
			this.kind = kind;
		}

		public int getIconWidth() {
			return ICON_SIZE;
		}

		public int getIconHeight() {
			return ICON_SIZE;
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			if (kind == null)
				return;
			// The copy keeps the translation and rendering hints from affecting the caller's
			// Graphics; it is disposed in finally.
			Graphics2D g2d = (Graphics2D) g.create();
			try {
				g2d.translate(x, y);
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				int s = ICON_SIZE;
				String sign = null;
				switch (kind) {
					case ERROR:
						g2d.setColor(new Color(200, 30, 30));
						// The disc is inset by one pixel so its antialiased rim is not clipped.
						g2d.fillOval(1, 1, s - 2, s - 2);
						g2d.setColor(Color.white);
						g2d.setStroke(new BasicStroke(3.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
						// With ICON_SIZE 32, the cross runs from (10,10) to (21,21).
						g2d.drawLine(s / 3, s / 3, s - s / 3 - 1, s - s / 3 - 1);
						g2d.drawLine(s - s / 3 - 1, s / 3, s / 3, s - s / 3 - 1);
						break;
					case WARNING:
						// With ICON_SIZE 32, the corners are (16,1), (31,30) and (0,30).
						Polygon triangle = new Polygon(new int[] { s / 2, s - 1, 0 }, new int[] { 1, s - 2, s - 2 }, 3);
						g2d.setColor(new Color(240, 190, 20));
						g2d.fillPolygon(triangle);
						g2d.setColor(new Color(120, 90, 0));
						g2d.drawPolygon(triangle);
						g2d.setColor(Color.black);
						sign = "!";
						break;
					case QUESTION:
						g2d.setColor(new Color(40, 100, 190));
						g2d.fillOval(1, 1, s - 2, s - 2);
						g2d.setColor(Color.white);
						sign = "?";
						break;
					default:
						g2d.setColor(new Color(40, 100, 190));
						g2d.fillOval(1, 1, s - 2, s - 2);
						g2d.setColor(Color.white);
						sign = "i";
						break;
				}
				if (sign != null) {
					// 2/3 of 32 gives a 21-point sign.
					g2d.setFont(new Font(Font.SANS_SERIF, Font.BOLD, s * 2 / 3));
					FontMetrics fm = g2d.getFontMetrics();
					int tx = (s - fm.stringWidth(sign)) / 2;
					// The sign is centred vertically; "!" sits 3 pixels lower because the triangle
					// is wider at its base.
					int ty = (s - fm.getHeight()) / 2 + fm.getAscent() + (kind == MessageFormIcon.WARNING ? 3 : 0);
					g2d.drawString(sign, tx, ty);
				}
			} finally {
				g2d.dispose();
			}
		}
	}
}
