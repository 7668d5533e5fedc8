package org.torbelor.desktop.models;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;

import org.torbelor.core.data.database.DatabaseConnection;
import org.torbelor.core.data.database.PersistenceManager;
import org.torbelor.core.data.events.DatabaseConnectionListener;

/**
 * List model of the database connections registered with the {@link PersistenceManager}
 * ({@link PersistenceManager#getConnections()}), in their order.
 * <p>
 * After {@link #subscribe()} the model follows the manager: when connections are registered,
 * removed, changed, opened or closed, it takes the list again and tells its list, on the event
 * dispatch thread. {@link #unsubscribe()} ends that.
 * <p>
 * Usage:
 * <pre>
 * DatabaseConnectionModel model = new DatabaseConnectionModel();
 * model.subscribe();
 * JList list = new JList(model);
 * ...
 * model.unsubscribe();
 * </pre>
 */
@SuppressWarnings("serial")
public class DatabaseConnectionModel extends AbstractListModel<DatabaseConnection> implements DatabaseConnectionListener {

	/** The connections shown; replaced, not changed, and only on the event dispatch thread */
	private volatile List<DatabaseConnection> connections;

	/**
	 * Creates the model with the connections registered now.
	 */
	public DatabaseConnectionModel() {
		// A copy, so the shown list changes only through setConnections.
		connections = new ArrayList<DatabaseConnection>(PersistenceManager.getInstance().getConnections());
	}

	/**
	 * Starts following the manager's connections, and takes them again at once.
	 */
	public void subscribe() {
		PersistenceManager.getInstance().addDBCListener(this);
		// Takes the list at once, so connections registered between construction and subscribing
		// are shown.
		DatabaseConnectionUpdate();
	}

	/**
	 * Stops following the manager's connections.
	 */
	public void unsubscribe() {
		PersistenceManager.getInstance().removeDBCListener(this);
	}

	/**
	 * Called by the manager, on the thread that changed the connections: takes the list there and
	 * shows it on the event dispatch thread.
	 */
	public void DatabaseConnectionUpdate() {
		// The copy is made on the calling thread. The Runnable shows this snapshot even if the
		// manager changes again before it runs.
		final List<DatabaseConnection> update = new ArrayList<DatabaseConnection>(PersistenceManager.getInstance().getConnections());
		if (EventQueue.isDispatchThread()) {
			setConnections(update);
		} else {
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					setConnections(update);
				}
			});
		}
	}

	/**
	 * Replaces the connections and tells the listeners. One connection added or removed is
	 * reported as such, so the list keeps the selection on the same connection; in any case all
	 * entries are reported changed, since their state (active, open) may have changed.
	 */
	private void setConnections(List<DatabaseConnection> update) {
		List<DatabaseConnection> old = connections;
		connections = update;
		int oldSize = old.size();
		int newSize = update.size();

		// The first position where the lists differ (identity, as the manager compares).
		int first = 0;
		// Example: old A, B, C and new A, X, B, C give first = 1. The tails B, C match, so one
		// entry is reported added at 1.
		while (first < oldSize && first < newSize && old.get(first) == update.get(first))
			first++;

		if (newSize == oldSize + 1 && sameTail(old, first, update, first + 1)) {
			fireIntervalAdded(this, first, first);
		} else if (newSize == oldSize - 1 && sameTail(old, first + 1, update, first)) {
			fireIntervalRemoved(this, first, first);
		} else if (newSize > oldSize) {
			fireIntervalAdded(this, oldSize, newSize - 1);
		} else if (newSize < oldSize) {
			fireIntervalRemoved(this, newSize, oldSize - 1);
		}
		// An empty list has no range to report.
		if (newSize > 0)
			fireContentsChanged(this, 0, newSize - 1);
	}

	/**
	 * Whether a from position i on and b from position j on hold the same connections.
	 */
	private static boolean sameTail(List<DatabaseConnection> a, int i, List<DatabaseConnection> b, int j) {
		// Unequal tail lengths fail at once, so the loop below never runs past the end of b.
		if (a.size() - i != b.size() - j)
			return false;
		for (; i < a.size(); i++, j++)
			if (a.get(i) != b.get(j))
				return false;
		return true;
	}

	public int getSize() {
		return connections.size();
	}

	public DatabaseConnection getElementAt(int index) {
		return connections.get(index);
	}
}
