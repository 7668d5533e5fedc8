package org.torbelor.core.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.torbelor.core.data.DataBasketEntryImpl.Kind;
import org.torbelor.core.data.events.CatalogChangeEvent;
import org.torbelor.core.data.events.CatalogChangeListener;
import org.torbelor.core.data.events.VetoException;
import org.torbelor.core.data.interfaces.CatalogItem;
import org.torbelor.core.data.interfaces.DataBasket;
import org.torbelor.core.data.interfaces.ListenableCatalog;

/**
 * A catalog whose items are stored through the persistence manager, so a catalog made with the same
 * identifier after a restart holds them again.
 * <p>
 * <b>Storage.</b> The committed items are kept in a {@link PersistentMap} from name to item, whose
 * table is named after the class of the catalog and its identifier. Each item is stored in the
 * table of its own class, under its unique name (see {@link CatalogItemImpl}); removing an item
 * from the catalog leaves that row, since other catalogs may hold an item of the same class and
 * name. Items must extend {@link CatalogItemImpl}.
 * <p>
 * <b>Data baskets.</b> Pending changes are held in memory, at most one per name: an addition is
 * seen through its basket only, a removal hides the item from everybody, an edit shows the basket
 * a copy of the item and hides the item from everybody else. A commit stores the change and a
 * rollback drops it; both fire their event. Without a basket a change is stored at once.
 * <p>
 * <b>Events.</b> Listeners are called in the thread making the change, in the order they were
 * added, while the data model is locked (one lock for all catalogs and stocks). A listener that
 * vetoes a removal or edit stops it; all listeners are then told (no-remove, no-edit) and the
 * caller gets the {@link VetoException}.
 * 
 * @param <T> the type of the items
 */
public class CatalogImpl<T extends CatalogItem> implements ListenableCatalog<T> {

	private final transient CatalogIdentifier<T> m_ciId;

	/**
	 * The committed items by name.
	 */
	private final transient PersistentMap<String, CatalogItem> m_pmItems;

	/**
	 * The pending change of each name.
	 */
	private final transient Map<String, CatalogItemDBEntry> m_mPending = new HashMap<String, CatalogItemDBEntry>();

	private final transient List<CatalogChangeListener> m_lListeners = new ArrayList<CatalogChangeListener>();

	/**
	 * Creates the catalog; its stored items are read when they are first asked for.
	 * 
	 * @param id the identifier, whose name names the stored contents
	 */
	public CatalogImpl(CatalogIdentifier<T> id) {
		m_ciId = Objects.requireNonNull(id, "id");
		// The stored table is named after the class and the identifier, so any catalog of this
		// class with the same identifier sees the same stored items.
		m_pmItems = new PersistentMap<String, CatalogItem>(this, id.toString(), String.class, CatalogItemImpl.class);
	}

	/**
	 * @return the identifier of this catalog
	 */
	public CatalogIdentifier<T> getIdentifier() {
		return m_ciId;
	}

	@Override
	public String getName() {
		return m_ciId.toString();
	}

	// ///////////////////////////////////////////////////////
	// reading
	// ///////////////////////////////////////////////////////

	@Override
	@SuppressWarnings("unchecked")
	public T get(String key, DataBasket db, boolean forEdit) throws VetoException {
		// All reads and changes hold the one data lock shared with stocks, and listeners run while
		// it is held.
		synchronized (DataLock.LOCK) {
			if (key == null) return null;
			CatalogItemDBEntry pending = m_mPending.get(key);
			if (pending != null) {
				// the basket's own addition or copy may be changed freely: both are stored at commit
				if (!isSeen(pending, db)) return null;
				// The pending value itself is returned, not a copy; changes to it are kept until
				// the commit stores it.
				return (T) pending.getValue();
			}
			CatalogItemImpl item = committed(key);
			// Without forEdit, callers share the committed item itself.
			if (item == null || !forEdit) return (T) item;
			return (T) edit(item, db);
		}
	}

	@Override
	public boolean contains(String key, DataBasket db) {
		synchronized (DataLock.LOCK) {
			if (key == null) return false;
			CatalogItemDBEntry pending = m_mPending.get(key);
			if (pending != null) return isSeen(pending, db);
			return committed(key) != null;
		}
	}

	/**
	 * Returns the names in their natural order.
	 */
	@Override
	public Set<String> keySet(DataBasket db) {
		synchronized (DataLock.LOCK) {
			// The result is a fresh TreeSet, so callers may change it without affecting the
			// catalog.
			Set<String> rt = new TreeSet<String>(m_pmItems.keySet());
			for (CatalogItemDBEntry e : m_mPending.values()) {
				// A pending removal, or another basket's edit, hides the name. Another basket's
				// addition is not in the stored map, so removing it changes nothing.
				if (isSeen(e, db)) rt.add(e.getSecondaryKey());
				else rt.remove(e.getSecondaryKey());
			}
			return rt;
		}
	}

	@Override
	public int size(DataBasket db) {
		// size builds the whole key set, so its cost grows with the catalog.
		return keySet(db).size();
	}

	/**
	 * Whether a basket sees the item of a pending change: only the basket of an addition or edit.
	 */
	private static boolean isSeen(CatalogItemDBEntry e, DataBasket db) {
		// Baskets are compared by identity.
		return db != null && e.getBasket() == db && e.getKind() != Kind.REMOVE;
	}

	/**
	 * The committed item of a name, or null.
	 */
	private CatalogItemImpl committed(String key) {
		CatalogItemImpl rt = (CatalogItemImpl) m_pmItems.get(key);
		// Each read sets the catalog, so a loaded item's setters reach itemChanged.
		if (rt != null) rt.setCatalog(this);
		return rt;
	}

	// ///////////////////////////////////////////////////////
	// changing
	// ///////////////////////////////////////////////////////

	/**
	 * Adds an item. If the same basket has removed this very item, the removal is taken back instead.
	 * 
	 * @throws IllegalArgumentException if the item is no {@link CatalogItemImpl} or the catalog
	 *             holds an item of that name
	 * @throws IllegalStateException if a basket has a pending change of that name (other than the
	 *             removal taken back)
	 */
	@Override
	public void add(T item, DataBasket db) {
		synchronized (DataLock.LOCK) {
			CatalogItemImpl cii = asImpl(item);
			String key = cii.getName();
			CatalogItemDBEntry pending = m_mPending.get(key);
			if (pending != null) {
				// Only the very instance the same basket removed may be put back. Another item of
				// that name throws even from the same basket.
				if (db == null || pending.getBasket() != db || pending.getKind() != Kind.REMOVE || pending.getValue() != item)
					throw new IllegalStateException("The item " + key + " of catalog " + getName()
							+ " has a pending change in a data basket");
				// the basket puts back what it removed
				pending.markHandled();
				// The taken-back removal fires no rollback event, only the added event below.
				// markHandled makes a later commit or rollback of the basket skip the entry.
				m_mPending.remove(key);
			} else {
				if (committed(key) != null)
					throw new IllegalArgumentException("Catalog " + getName() + " holds an item named " + key + " already");
				if (db == null) store(cii);
				else putPending(new CatalogItemDBEntry(db, this, Kind.ADD, cii, null));
			}
			CatalogChangeEvent e = new CatalogChangeEvent(this, cii, db);
			fire(l -> l.addedCatalogItem(e));
		}
	}

	/**
	 * Removes an item. If the same basket has added it, the addition is dropped; if the same basket
	 * is editing it, the edit is rolled back and the original is removed.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public T remove(String key, DataBasket db) throws VetoException {
		synchronized (DataLock.LOCK) {
			if (key == null) return null;
			CatalogItemDBEntry pending = m_mPending.get(key);
			CatalogItem item;
			if (pending != null) {
				if (!isSeen(pending, db)) return null;
				item = pending.getOriginal();
			} else {
				item = committed(key);
				if (item == null) return null;
			}
			CatalogChangeEvent e = new CatalogChangeEvent(this, item, db);
			// The veto is asked before any state changes, so a vetoed removal leaves everything as
			// it was.
			fireVeto(l -> l.canRemoveCatalogItem(e), l -> l.noRemoveCatalogItem(e));
			if (pending != null) {
				pending.markHandled();
				m_mPending.remove(key);
				// A pending edit is rolled back, then a removal of the original is queued in the
				// same basket. A pending addition is just dropped.
				if (pending.getKind() == Kind.EDIT) {
					CatalogChangeEvent re = new CatalogChangeEvent(this, pending.getValue(), db);
					fire(l -> l.rollbackEditCatalogItem(re));
					putPending(new CatalogItemDBEntry(db, this, Kind.REMOVE, item, null));
				}
			} else if (db == null) {
				unstore((CatalogItemImpl) item);
			} else {
				putPending(new CatalogItemDBEntry(db, this, Kind.REMOVE, item, null));
			}
			fire(l -> l.removedCatalogItem(e));
			return (T) item;
		}
	}

	/**
	 * Starts the edit of a committed item: through a basket on a copy, without one on the item.
	 */
	private CatalogItemImpl edit(CatalogItemImpl item, DataBasket db) throws VetoException {
		CatalogItemImpl copy = null;
		if (db != null) {
			copy = item.getShallowClone();
			// The copy must be a new object with the same name, because pending changes are keyed
			// by name and the commit stores the copy under it.
			if (copy == null || copy == item || !item.getName().equals(copy.getName()))
				throw new IllegalStateException(item.getClass().getName() + ".getShallowClone() must return a new item of the same name, so "
						+ item.getName() + " cannot be edited through a data basket");
		}
		CatalogChangeEvent ce = new CatalogChangeEvent(this, item, db);
		// Asked after the clone check but before the edit is registered, so a veto leaves no
		// pending entry.
		fireVeto(l -> l.canEditCatalogItem(ce), l -> l.noEditCatalogItem(ce));
		if (db == null) {
			// the item itself is edited, and each change is stored at once
			fire(l -> l.editingCatalogItem(ce));
			fire(l -> l.commitEditCatalogItem(ce));
			return item;
		}
		putPending(new CatalogItemDBEntry(db, this, Kind.EDIT, copy, item));
		CatalogChangeEvent e = new CatalogChangeEvent(this, copy, db);
		fire(l -> l.editingCatalogItem(e));
		return copy;
	}

	/**
	 * Stores the change of an item the catalog holds; the item calls this from its setters.
	 */
	void itemChanged(CatalogItemImpl item) {
		synchronized (DataLock.LOCK) {
			// Only the committed instance is stored. A basket's copy changes in memory until
			// commit, and a removed item is not stored again.
			if (m_pmItems.get(item.getName()) == item) store(item);
		}
	}

	private void putPending(CatalogItemDBEntry e) {
		m_mPending.put(e.getSecondaryKey(), e);
		e.getBasket().put(e);
	}

	private void store(CatalogItemImpl item) {
		// A null result from put counts as a failed store.
		if (m_pmItems.put(item.getName(), item) == null)
			throw new IllegalStateException("The item " + item.getName() + " of catalog " + getName() + " could not be stored");
		item.setCatalog(this);
	}

	private void unstore(CatalogItemImpl item) {
		m_pmItems.remove(item.getName());
		if (item.getCatalog() == this) item.setCatalog(null);
	}

	private static CatalogItemImpl asImpl(CatalogItem item) {
		if (item instanceof CatalogItemImpl) return (CatalogItemImpl) item;
		throw new IllegalArgumentException("Catalog items must extend CatalogItemImpl: " + item);
	}

	// ///////////////////////////////////////////////////////
	// commit and rollback
	// ///////////////////////////////////////////////////////

	/**
	 * Makes a pending change final and stores it.
	 */
	void commitEntry(CatalogItemDBEntry dbe) {
		synchronized (DataLock.LOCK) {
			// A handled entry is skipped, so a second commit, or one after the change was taken
			// back, does nothing.
			if (dbe.isHandled()) return;
			CatalogItemImpl item = (CatalogItemImpl) dbe.getValue();
			switch (dbe.getKind()) {
			case ADD:
				store(item);
				break;
			case REMOVE:
				unstore(item);
				break;
			case EDIT:
				// The copy replaces the original under the same name. The original is detached so
				// its setters no longer store.
				store(item);
				CatalogItemImpl original = (CatalogItemImpl) dbe.getOriginal();
				if (original.getCatalog() == this) original.setCatalog(null);
				break;
			}
			dbe.markHandled();
			// Removes only if the name still maps to this entry, so a newer change of the same
			// name survives.
			m_mPending.remove(dbe.getSecondaryKey(), dbe);
			CatalogChangeEvent e = new CatalogChangeEvent(this, item, dbe.getBasket());
			switch (dbe.getKind()) {
			case ADD:
				fire(l -> l.commitedAddCatalogItem(e));
				break;
			case REMOVE:
				fire(l -> l.commitedRemoveCatalogItem(e));
				break;
			case EDIT:
				fire(l -> l.commitEditCatalogItem(e));
				break;
			}
		}
	}

	/**
	 * Drops a pending change.
	 */
	void rollbackEntry(CatalogItemDBEntry dbe) {
		synchronized (DataLock.LOCK) {
			// markHandled returns false when the entry was already handled. A rollback changes
			// nothing stored and only drops the pending entry.
			if (!dbe.markHandled()) return;
			m_mPending.remove(dbe.getSecondaryKey(), dbe);
			CatalogChangeEvent e = new CatalogChangeEvent(this, dbe.getValue(), dbe.getBasket());
			switch (dbe.getKind()) {
			case ADD:
				fire(l -> l.rolledbackAddCatalogItem(e));
				break;
			case REMOVE:
				fire(l -> l.rolledbackRemoveCatalogItem(e));
				break;
			case EDIT:
				fire(l -> l.rollbackEditCatalogItem(e));
				break;
			}
		}
	}

	// ///////////////////////////////////////////////////////
	// listeners
	// ///////////////////////////////////////////////////////

	@Override
	public void addCatalogChangeListener(CatalogChangeListener l) {
		synchronized (DataLock.LOCK) {
			// Null and duplicate listeners are ignored.
			if (l != null && !m_lListeners.contains(l)) m_lListeners.add(l);
		}
	}

	@Override
	public void removeCatalogChangeListener(CatalogChangeListener l) {
		synchronized (DataLock.LOCK) {
			m_lListeners.remove(l);
		}
	}

	/**
	 * A call of one listener method.
	 */
	private interface Call {
		void on(CatalogChangeListener l);
	}

	/**
	 * A call of a listener method that may veto.
	 */
	private interface VetoCall {
		void on(CatalogChangeListener l) throws VetoException;
	}

	private void fire(Call c) {
		// Iterating a copy lets a listener add or remove listeners during the call.
		for (CatalogChangeListener l : new ArrayList<CatalogChangeListener>(m_lListeners))
			c.on(l);
	}

	/**
	 * Asks every listener; after a veto tells every listener and rethrows it.
	 */
	private void fireVeto(VetoCall ask, Call refused) throws VetoException {
		try {
			for (CatalogChangeListener l : new ArrayList<CatalogChangeListener>(m_lListeners))
				ask.on(l);
		} catch (VetoException ve) {
			// Every listener is told, including the one that vetoed and those not yet asked. A
			// runtime exception from a listener passes through without this notice.
			fire(refused);
			throw ve;
		}
	}

	/**
	 * @return the name
	 */
	@Override
	public String toString() {
		return getName();
	}
}
