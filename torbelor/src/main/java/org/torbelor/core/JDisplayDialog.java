package org.torbelor.core;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.CountDownLatch;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

/**
 * A non-modal window that shows a {@link FormSheet}.
 * <p>
 * {@link #setFormSheet(FormSheet)} puts the sheet into the window, shows the window and blocks
 * until the sheet is closed (by its buttons, by {@link FormSheet#close()}, or by the window's
 * close button or Escape, which close the sheet without calling {@link FormSheet#ok()}); then
 * the window goes away. Other windows stay usable meanwhile. Called off the event dispatch
 * thread, the calling thread waits; called on it, events go on being dispatched while it waits.
 * <p>
 * Example:
 * <pre>
 * JDisplayDialog jdd = new JDisplayDialog(owner);
 * jdd.setBounds(100, 100, 400, 480);
 * jdd.setVisible(true);
 * jdd.setFormSheet(fs); // returns once fs is closed
 * </pre>
 * 
 * @see FormSheet
 */
@SuppressWarnings("serial")
public class JDisplayDialog extends JDialog {

	/** The sheet shown, or null */
	private FormSheet formSheet = null;

	/** Keeps the title equal to the sheet's caption */
	private final PropertyChangeListener captionListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			setTitle((String) evt.getNewValue());
		}
	};

	/**
	 * Creates the window; it is not shown yet.
	 * 
	 * @param owner The owning window, or null.
	 */
	public JDisplayDialog(Window owner) {
		// Modeless; setFormSheet does the blocking, so the other windows stay usable.
		super(owner, ModalityType.MODELESS);
		// The close button must not dispose the window directly; it closes the sheet, which
		// disposes the window.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				closeByUser();
			}
		});
		getRootPane().registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				closeByUser();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	/**
	 * The user closes the window: the sheet is closed, which takes the window away; a window
	 * without sheet goes away at once.
	 */
	private void closeByUser() {
		FormSheet fs = formSheet;
		if (fs != null)
			fs.close();
		else
			dispose();
	}

	/**
	 * Shows a form sheet in this window and waits until the sheet is closed; then the window is
	 * disposed. The window is shown if it is not yet; without a size set before, it gets the
	 * sheet's preferred size. A sheet that was closed before is opened again. A sheet shown
	 * before in this window is replaced and closed.
	 * 
	 * @param fs The sheet to show; null only removes the present sheet.
	 * @throws InterruptedException when the waiting thread is interrupted. The sheet stays shown
	 * then, and closing it still takes the window away.
	 */
	public void setFormSheet(final FormSheet fs) throws InterruptedException {
		if (fs == null) {
			runOnEventDispatchThread(new Runnable() {
				public void run() {
					removeFormSheet();
				}
			});
			return;
		}

		final CountDownLatch done = new CountDownLatch(1);
		// On the event dispatch thread a latch would block the very thread that delivers the close
		// event, so a secondary loop keeps dispatching events instead.
		final SecondaryLoop loop = EventQueue.isDispatchThread() ? Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop() : null;

		// Opened before the listener is added, so a queued close of an earlier showing is dropped
		// rather than ending this wait.
		fs.open();
		// Notified on the event dispatch thread when the sheet closes.
		fs.addPropertyChangeListener(FormSheet.CLOSED_PROPERTY, new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				fs.removePropertyChangeListener(FormSheet.CLOSED_PROPERTY, this);
				// A sheet replaced by another one leaves the window alone.
				if (formSheet == fs || formSheet == null) {
					removeFormSheet();
					dispose();
				}
				// Released in every case, so the caller showing a sheet that was replaced returns
				// too.
				done.countDown();
				if (loop != null)
					loop.exit();
			}
		});

		runOnEventDispatchThread(new Runnable() {
			public void run() {
				// A sheet closed before this runs is not shown; its close event releases the wait.
				if (fs.isClosed())
					return;
				FormSheet old = formSheet;
				if (old != fs) {
					removeFormSheet();
					formSheet = fs;
					fs.addPropertyChangeListener(FormSheet.CAPTION_PROPERTY, captionListener);
					getContentPane().add(fs, BorderLayout.CENTER);
				}
				setTitle(fs.getCaption());
				// Packs only when no size has been set; a size given with setBounds is kept.
				if (getWidth() <= 0 || getHeight() <= 0) {
					pack();
					setLocationRelativeTo(getOwner());
				}
				getRootPane().revalidate();
				repaint();
				if (!isVisible())
					setVisible(true);
				// The old sheet is closed only after the new one is in place, so its listener
				// finds formSheet changed and leaves the window open.
				if (old != null && old != fs)
					old.close();
			}
		});

		if (loop != null) {
			// If the sheet closed while the runnable ran, exit came before enter; entering then
			// would never return.
			if (done.getCount() > 0)
				loop.enter();
		} else {
			// Throws InterruptedException and leaves the sheet shown; the listener still disposes
			// the window later.
			done.await();
		}
	}

	/**
	 * Takes the present sheet out of the window.
	 */
	private void removeFormSheet() {
		if (formSheet == null)
			return;
		formSheet.removePropertyChangeListener(FormSheet.CAPTION_PROPERTY, captionListener);
		getContentPane().remove(formSheet);
		formSheet = null;
		getRootPane().revalidate();
		repaint();
	}

	/**
	 * Runs the task on the event dispatch thread and waits for it.
	 */
	private static void runOnEventDispatchThread(Runnable task) throws InterruptedException {
		if (EventQueue.isDispatchThread()) {
			task.run();
			return;
		}
		try {
			EventQueue.invokeAndWait(task);
		} catch (InvocationTargetException e) {
			// The task's own exception is rethrown unwrapped where its type allows.
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException)
				throw (RuntimeException) cause;
			if (cause instanceof Error)
				throw (Error) cause;
			throw new RuntimeException(cause);
		}
	}
}
