package org.torbelor.core.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.torbelor.core.data.interfaces.DataBasket;
import org.torbelor.core.data.interfaces.DataBasketCondition;
import org.torbelor.core.data.interfaces.DataBasketEntry;

/**
 * A data basket held in memory: the pending changes of one transaction, e.g. of one customer's
 * session. Catalogs and stocks put an entry for each change made through the basket; committing an
 * entry makes its change final and stores it, rolling it back undoes it. Entries that are handled
 * leave the basket. A basket is not stored: changes not committed are lost with it.
 */
public class DataBasketImpl implements DataBasket {

	private final List<DataBasketEntry> m_lEntries = new ArrayList<DataBasketEntry>();

	public DataBasketImpl() {
		super();
	}

	@Override
	public synchronized void put(DataBasketEntry dbe) {
		if (dbe == null) throw new NullPointerException();
		// Handled entries are dropped first, so the duplicate test and the list do not grow with
		// finished entries.
		prune();
		for (DataBasketEntry e : m_lEntries) {
			// The duplicate test is by identity: the same entry put twice is kept once, while
			// equal but different entries are both kept.
			if (e == dbe) return;
		}
		m_lEntries.add(dbe);
	}

	@Override
	public Iterator<DataBasketEntry> iterator(DataBasketCondition dbc) {
		return Collections.unmodifiableList(select(dbc)).iterator();
	}

	@Override
	public void commit() {
		commit(null);
	}

	/**
	 * Commits the selected entries one by one; an entry handled meanwhile (e.g. taken back while an
	 * earlier one was committed) is skipped. If a commit fails, the entries after it stay open.
	 */
	@Override
	public void commit(DataBasketCondition dbc) {
		// Entries are committed outside the basket's lock. A stock holds DataLock.LOCK while it
		// calls put() on the basket, so holding the basket's lock here while a commit takes
		// DataLock.LOCK could deadlock.
		for (DataBasketEntry e : select(dbc)) {
			e.commit();
		}
		synchronized (this) {
			prune();
		}
	}

	@Override
	public void rollback() {
		rollback(null);
	}

	@Override
	public void rollback(DataBasketCondition dbc) {
		List<DataBasketEntry> l = select(dbc);
		// Rolling back in reverse order undoes later changes before earlier ones.
		Collections.reverse(l);
		for (DataBasketEntry e : l) {
			e.rollback();
		}
		synchronized (this) {
			prune();
		}
	}

	/**
	 * Tells whether the basket holds no open entry.
	 * 
	 * @return true if it is empty
	 */
	public boolean isEmpty() {
		// Only open entries count: a basket whose entries are all handled is empty.
		return select(null).isEmpty();
	}

	/**
	 * Returns the open entries that match, in the order they were put, as a new list.
	 */
	private synchronized List<DataBasketEntry> select(DataBasketCondition dbc) {
		prune();
		List<DataBasketEntry> rt = new ArrayList<DataBasketEntry>();
		for (DataBasketEntry e : m_lEntries) {
			if (dbc == null || dbc.match(e)) rt.add(e);
		}
		return rt;
	}

	/**
	 * Drops the handled entries.
	 */
	private void prune() {
		// Callers hold the basket's lock.
		m_lEntries.removeIf(DataBasketEntry::isHandled);
	}
}
