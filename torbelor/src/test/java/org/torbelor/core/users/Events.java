/*
 * Records each user manager callback as a short string, in arrival order, so tests can compare the
 * whole sequence.
 */
package org.torbelor.core.users;

import java.util.ArrayList;
import java.util.List;

import org.torbelor.core.users.events.UserDataEvent;
import org.torbelor.core.users.events.UserDataListener;

/**
 * Writes down what a user manager tells: "added ann", "changed ann", "deleted ann", "reread".
 */
class Events implements UserDataListener {

	/**
	 * Tests compare the entire list, so the number and order of entries matter as well as their
	 * content.
	 */
	final List<String> log = new ArrayList<String>();

	@Override
	public void userAdded(UserDataEvent e) {
		log.add("added " + e.getUser().getName());
	}

	@Override
	public void userDeleted(UserDataEvent e) {
		log.add("deleted " + e.getUser().getName());
	}

	@Override
	public void userDataChanged(UserDataEvent e) {
		log.add("changed " + e.getUser().getName());
	}

	@Override
	public void DatasourceChanged(boolean pumpUp) {
		log.add("reread");
	}
}
