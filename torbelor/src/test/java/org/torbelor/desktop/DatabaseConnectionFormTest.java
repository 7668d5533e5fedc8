/*
 * Drives the database connection manager dialog through its own buttons and lists, the way a user
 * would. Clicks and selections run on the event dispatch thread. Windows and resulting state are
 * found by polling, because the dialogs appear and react asynchronously. The steps share the
 * persistence manager and the connection created early in the test, so they must run in the order
 * given: create, configure, activate, open, initialize, delete.
 */
package org.torbelor.desktop;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.torbelor.core.Shop;
import org.torbelor.core.data.database.DatabaseConnection;
import org.torbelor.core.data.database.DatabaseConnectionTemplate;
import org.torbelor.core.data.database.PersistenceManager;
import org.torbelor.core.data.database.SqliteTemplate;

/**
 * The database connection manager, worked through its buttons as a user does (on a display).
 */
class DatabaseConnectionFormTest {

	/**
	 * Counts the calls to the test shop's initializeData, which the init-data step waits for.
	 */
	private static int initializations;

	/**
	 * Polls the open windows for a showing Dialog whose title starts with the given text.
	 * String.valueOf turns a null title into "null" instead of failing.
	 */
	private static Window window(String title) throws Exception {
		return await(() -> {
			for (Window window : Window.getWindows()) {
				if (window.isShowing() && window instanceof Dialog && String.valueOf(((Dialog) window).getTitle()).startsWith(title)) {
					return window;
				}
			}
			return null;
		});
	}

	/**
	 * Calls the condition up to 100 times, 100 ms apart (about 10 s in all). A result of null or
	 * Boolean.FALSE means not yet; any other result is returned. For example, await(pm::isOpen)
	 * returns TRUE once the manager is open.
	 */
	private static <T> T await(Callable<T> condition) throws Exception {
		for (int i = 0; i < 100; i++) {
			T result = condition.call();
			if (result != null && !Boolean.FALSE.equals(result)) {
				return result;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	/**
	 * Searches depth-first in component order and returns the first match. A component is tested
	 * before its children, and the method returns null if nothing matches.
	 */
	private static <T extends Component> T find(Container container, Class<T> type, Predicate<T> test) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component) && test.test(type.cast(component))) {
				return type.cast(component);
			}
			if (component instanceof Container) {
				T found = find((Container) component, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Matches a button by component name or by label. If no button matches, binding
	 * button::doClick on null throws NullPointerException before anything is clicked.
	 */
	private static void click(Container container, String nameOrText) throws Exception {
		AbstractButton button = find(container, AbstractButton.class,
				b -> nameOrText.equals(b.getName()) || nameOrText.equals(b.getText()));
		SwingUtilities.invokeAndWait(button::doClick);
	}

	@Test
	void userAddsConfiguresActivatesOpensInitializesAndDeletesAConnection() throws Exception {
		// Removes the file named by the preferences property before the shop and persistence
		// manager are set up.
		new File(System.getProperty("torbelor.preferences")).delete();
		PersistenceManager pm = PersistenceManager.getInstance();
		// The initializeData of this shop only counts its calls, so the init-data confirmation can
		// be checked without loading data.
		new Shop() {
			@Override
			public void initializeData() {
				initializations++;
			}
		};
		// a template whose creation the user cancels
		DatabaseConnectionTemplate cancelled = new SqliteTemplate() {
			@Override
			public DatabaseConnection newInstance() {
				return null;
			}
		};
		// Added to the manager's templates before the form is shown, so the templates list
		// includes it.
		pm.getConnectionTemplates().add(cancelled);
		DatabaseConnectionForm.getInstance().show();
		Window manager = window("Manage Database Connections");
		// The templates list is the one whose first element is a template, and the connections
		// list is any other list.
		JList<?> templates = find(manager, JList.class, l -> l.getModel().getElementAt(0) instanceof DatabaseConnectionTemplate);
		JList<?> connections = find(manager, JList.class, l -> l != templates);
		// The connections already registered. The new connection is expected at this index.
		int registered = pm.getConnections().size();

		// A MOUSE_CLICKED event with a click count of 2 on the selected template. Its newInstance
		// returns null, so nothing may be registered.
		SwingUtilities.invokeAndWait(() -> {
			templates.setSelectedValue(cancelled, true);
			templates.dispatchEvent(new MouseEvent(templates, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false));
		});
		assertEquals(registered, pm.getConnections().size(), "a double click on a cancelled creation registers nothing");
		pm.getConnectionTemplates().remove(cancelled);

		// Index 1 is selected; the assertion below confirms it is the SQLite template.
		SwingUtilities.invokeAndWait(() -> templates.setSelectedIndex(1));
		click(manager, "Create Connection");
		await(() -> connections.getModel().getSize() == registered + 1);
		SwingUtilities.invokeAndWait(() -> connections.setSelectedIndex(registered));
		DatabaseConnection created = (DatabaseConnection) connections.getSelectedValue();
		assertEquals("SQLite", ((DatabaseConnectionTemplate) templates.getSelectedValue()).getName());

		click(manager, "configure");
		Window form = window("Configure");
		// The database file goes in the parent of the configured database folder.
		String file = new File(System.getProperty("torbelor.database.folder")).getParent() + File.separator + "manager.sqlite";
		SwingUtilities.invokeAndWait(() -> {
			// The fields are found by their current contents: the default name starts with "New "
			// and the path ends with ".sqlite".
			find(form, JTextField.class, f -> f.getText().startsWith("New ")).setText("Manager SQLite");
			find(form, JTextField.class, f -> f.getText().endsWith(".sqlite")).setText(file);
		});
		click(form, "OK");
		await(() -> "Manager SQLite".equals(created.getName()));
		assertTrue(created.getConnectionString().endsWith("manager.sqlite"));

		// Activating and then opening are awaited one after the other, since open acts on the
		// active connection.
		click(manager, "activate");
		await(() -> pm.getDatabaseConnection() == created);
		click(manager, "open");
		await(pm::isOpen);

		click(manager, "initdata");
		click(window("Initalize Data"), "Yes");
		await(() -> initializations == 1);

		// Deleting needs its confirmation dialog answered before the connection leaves the list.
		// OK then closes the manager.
		click(manager, "delete");
		click(window("Delete"), "Yes");
		await(() -> !pm.getConnections().contains(created));
		click(manager, "OK");
		await(() -> !DatabaseConnectionForm.getInstance().isShowing());
		pm.stopMTW();
	}
}
