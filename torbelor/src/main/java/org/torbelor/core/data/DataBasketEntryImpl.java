package org.torbelor.core.data;

import org.torbelor.core.data.interfaces.DataBasket;
import org.torbelor.core.data.interfaces.DataBasketEntry;

/**
 * Base of the entries that catalogs and stocks put into a data basket. An entry knows its basket
 * and the catalog or stock it belongs to (its source, its destination, or both for an edit), which
 * does the work when the entry is committed or rolled back.
 */
public abstract class DataBasketEntryImpl implements DataBasketEntry {

	/**
	 * What the entry records.
	 */
	enum Kind {
		/** items enter the destination */
		ADD,
		/** items leave the source */
		REMOVE,
		/** an item of the source (= destination) is being edited */
		EDIT
	}

	private final DataBasket m_dbBasket;

	private final String m_sMainKey;

	private final String m_sSecondaryKey;

	private final Object m_oSource;

	private final Object m_oDestination;

	/**
	 * Guarded by this entry's lock; it is read and set only through the synchronized methods.
	 */
	private boolean m_fHandled = false;

	/**
	 * @param db the basket the entry belongs to
	 * @param mainKey the kind of item
	 * @param secondaryKey the item's name
	 * @param source what the item leaves, or null
	 * @param destination what the item enters, or null
	 */
	protected DataBasketEntryImpl(DataBasket db, String mainKey, String secondaryKey, Object source, Object destination) {
		m_dbBasket = db;
		m_sMainKey = mainKey;
		m_sSecondaryKey = secondaryKey;
		m_oSource = source;
		m_oDestination = destination;
	}

	/**
	 * @return the basket this entry belongs to
	 */
	public DataBasket getBasket() {
		return m_dbBasket;
	}

	@Override
	public String getMainKey() {
		return m_sMainKey;
	}

	@Override
	public String getSecondaryKey() {
		return m_sSecondaryKey;
	}

	@Override
	public Object getSource() {
		return m_oSource;
	}

	@Override
	public Object getDestination() {
		return m_oDestination;
	}

	@Override
	public synchronized boolean isHandled() {
		return m_fHandled;
	}

	/**
	 * What the entry records, from its source and destination.
	 */
	Kind getKind() {
		// An entry whose source and destination are both null also reads as ADD.
		if (m_oSource == null) return Kind.ADD;
		if (m_oDestination == null) return Kind.REMOVE;
		return Kind.EDIT;
	}

	/**
	 * Has the catalog or stock make the change final. It marks the entry handled once the change is
	 * made, so an entry whose commit fails (e.g. the database is gone) stays open.
	 */
	@Override
	public void commit() {
		// The check and doCommit() are not one atomic step, so two threads can both reach
		// doCommit(). CountingStockImpl checks again under DataLock.LOCK.
		if (!isHandled()) doCommit();
	}

	/**
	 * Has the catalog or stock undo the change, see {@link #commit()}.
	 */
	@Override
	public void rollback() {
		if (!isHandled()) doRollback();
	}

	/**
	 * Marks the entry handled; its catalog or stock calls this when the change is committed, rolled
	 * back or taken back.
	 * 
	 * @return true if it was open until now
	 */
	synchronized boolean markHandled() {
		// The test and the set happen under one lock, so exactly one caller gets true.
		if (m_fHandled) return false;
		m_fHandled = true;
		return true;
	}

	/**
	 * Makes the change final and marks the entry handled.
	 */
	protected abstract void doCommit();

	/**
	 * Undoes the change and marks the entry handled.
	 */
	protected abstract void doRollback();

	@Override
	public String toString() {
		// getValue() may take the subclass's lock, e.g. in a counting stock entry.
		return getClass().getSimpleName() + "[" + getKind() + " " + m_sSecondaryKey + ": " + getValue() + "]";
	}
}
