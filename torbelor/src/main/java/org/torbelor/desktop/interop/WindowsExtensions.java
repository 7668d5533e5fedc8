package org.torbelor.desktop.interop;

import java.awt.GraphicsEnvironment;
import java.awt.Taskbar;
import java.awt.Window;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Shows the progress state of a window on the Windows task bar (the green bar running through
 * the window's task bar button), through {@link java.awt.Taskbar}.
 * <p>
 * Elsewhere - on other systems, in a headless JVM, or where Java offers no per-window progress
 * state - this is a plain stand-in that does nothing, so callers need not check the system.
 * <p>
 * Usage: <code>WindowsExtensions.getInstance().setProgressBarState(frame, 1);</code> while busy,
 * <code>setProgressBarState(frame, 0)</code> when done.
 */
public class WindowsExtensions {

	/** Windows' TBPF_NOPROGRESS: no progress shown */
	private static final int STATE_OFF = 0;

	/** Windows' TBPF_INDETERMINATE: busy, no end known */
	private static final int STATE_INDETERMINATE = 1;

	/** Windows' TBPF_NORMAL: progress shown */
	private static final int STATE_NORMAL = 2;

	/** Windows' TBPF_ERROR: progress shown in red */
	private static final int STATE_ERROR = 4;

	/** Windows' TBPF_PAUSED: progress shown in yellow */
	private static final int STATE_PAUSED = 8;

	private static final Logger logger = Logger.getLogger(WindowsExtensions.class.getName());

	/** Singleton instance */
	private static WindowsExtensions instance = null;

	/** The task bar, or null where the progress state cannot be set */
	private final Taskbar taskbar;

	/** default constructor (singleton pattern) */
	private WindowsExtensions() {
		Taskbar tb = null;
		try {
			// The && chain runs in order and stops at the first false test, so getTaskbar is only
			// called after isTaskbarSupported returned true.
			if (System.getProperty("os.name", "").startsWith("Windows")
					&& !GraphicsEnvironment.isHeadless()
					&& Taskbar.isTaskbarSupported()
					&& Taskbar.getTaskbar().isSupported(Taskbar.Feature.PROGRESS_STATE_WINDOW))
				tb = Taskbar.getTaskbar();
		} catch (RuntimeException e) {
			// Logged at FINE, since a missing task bar feature is a normal outcome and not an
			// error.
			logger.log(Level.FINE, "No task bar progress state", e);
			tb = null;
		}
		// The field is final and set once, so a null here makes every later setProgressBarState
		// call return at once.
		taskbar = tb;
	}

	/**
	 * Returns the WindowsExtensions singleton instance.
	 */
	public static synchronized WindowsExtensions getInstance() {
		// Synchronized, so concurrent first calls still create only one instance and probe the
		// task bar only once.
		if (instance == null)
			instance = new WindowsExtensions();
		return instance;
	}

	/**
	 * Sets the progress state of a window's task bar button. Does nothing outside Windows, for
	 * null and for windows not displayable.
	 * 
	 * @param window The window, e.g. the shop frame.
	 * @param state As Windows numbers them: 0 no progress, 1 busy (indeterminate), 2 normal,
	 * 4 error, 8 paused. Other values count as 0.
	 */
	public void setProgressBarState(Window window, int state) {
		if (taskbar == null || window == null || !window.isDisplayable())
			return;
		Taskbar.State tbState;
		switch (state) {
			case STATE_INDETERMINATE:
				tbState = Taskbar.State.INDETERMINATE;
				break;
			case STATE_NORMAL:
				tbState = Taskbar.State.NORMAL;
				break;
			case STATE_ERROR:
				tbState = Taskbar.State.ERROR;
				break;
			case STATE_PAUSED:
				tbState = Taskbar.State.PAUSED;
				break;
			// Any unknown value, such as 3, clears the progress display rather than being
			// rejected.
			case STATE_OFF:
			default:
				tbState = Taskbar.State.OFF;
				break;
		}
		try {
			taskbar.setWindowProgressState(window, tbState);
		} catch (RuntimeException e) {
			// Progress display is decoration; a failure must not disturb the caller.
			logger.log(Level.FINE, "Could not set the task bar progress state", e);
		}
	}
}
