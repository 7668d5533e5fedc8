package org.torbelor.core.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;

import org.torbelor.core.data.DataBasketEntryImpl.Kind;
import org.torbelor.core.data.events.DatasourceChangeListener;
import org.torbelor.core.data.events.ExternalModificationListener;
import org.torbelor.core.data.events.StockChangeEvent;
import org.torbelor.core.data.events.StockChangeListener;
import org.torbelor.core.data.events.VetoException;
import org.torbelor.core.data.interfaces.Catalog;
import org.torbelor.core.data.interfaces.CatalogItem;
import org.torbelor.core.data.interfaces.DataBasket;
import org.torbelor.core.data.interfaces.Stock;
import org.torbelor.core.data.interfaces.StockItem;
import org.torbelor.core.data.interfaces.StoringStock;

/**
 * A storing stock whose items are stored through the persistence manager, so a stock made with the
 * same name and class after a restart holds them again.
 * <p>
 * <b>Storage.</b> The committed items are kept in a {@link PersistentList}, in the order they were
 * added, whose table is named after the class of the stock and its name; each item is a row of the
 * table of its class that belongs to this list (see {@link StockItemImpl}). The stock keeps the
 * items it read in memory, so an item stays the same object while it is in the stock; it reads them
 * again after another shop changed the list or the data source changed.
 * <p>
 * <b>Data baskets.</b> Pending changes are held in memory as {@link StoringStockItemDBEntry}s, one
 * per item: an addition is seen through its basket only, a removal hides the item from everybody,
 * an edit shows the basket a copy of the item and hides the item from everybody else. A commit
 * stores the change and a rollback drops it; both fire their event. Without a basket a change is
 * stored at once. The stock an item is in or is being added to is the one whose catalog
 * {@link StockItem#getAssociatedItem(DataBasket)} reads.
 * 
 * @param <SI> the type of the stock items
 * @param <CI> the type of the catalog items
 */
public class StoringStockImpl<SI extends StockItem, CI extends CatalogItem> extends StockImpl<SI, CI>
		implements StoringStock<SI, CI>, DatasourceChangeListener, ExternalModificationListener {

	private final transient Class<SI> m_cItemClass;

	/**
	 * The committed items, stored.
	 */
	private final transient PersistentList<SI> m_plItems;

	/**
	 * The committed items as read, in the same order as m_plItems; null until read.
	 */
	private transient List<SI> m_lItems = null;

	/**
	 * Set when the stored list changed elsewhere; the items are read again at the next access.
	 */
	private transient volatile boolean m_fReload = false;

	/**
	 * The open entries.
	 */
	private final transient List<StoringStockItemDBEntry> m_lPending = new ArrayList<StoringStockItemDBEntry>();

	/**
	 * Creates the stock; its stored items are read when they are first asked for.
	 * 
	 * @param name the name, which names the stored contents together with the stock's class
	 * @param catalog the catalog whose entries the stock holds items of
	 * @param itemClass the class of the items, which the stored list is made for
	 */
	public StoringStockImpl(String name, Catalog<CI> catalog, Class<SI> itemClass) {
		super(name, catalog);
		m_cItemClass = itemClass;
		m_plItems = new PersistentList<SI>(this, name, itemClass, null);
	}

	/**
	 * @return the class of the items
	 */
	public Class<SI> getItemClass() {
		return m_cItemClass;
	}

	// ///////////////////////////////////////////////////////
	// reading
	// ///////////////////////////////////////////////////////

	@Override
	public int countItems(String key, DataBasket db) {
		int rt = 0;
		for (SI item : visible(db)) {
			if (item.getName().equals(key)) rt++;
		}
		return rt;
	}

	/**
	 * Returns the keys in their natural order.
	 */
	@Override
	public Set<String> keySet(DataBasket db) {
		// Duplicate names collapse: three items named "a" give one key, while size counts 3.
		Set<String> rt = new TreeSet<String>();
		for (SI item : visible(db))
			rt.add(item.getName());
		return rt;
	}

	@Override
	public int size(DataBasket db) {
		return visible(db).size();
	}

	@Override
	public SI get(String key, DataBasket db, boolean forEdit) throws VetoException {
		synchronized (DataLock.LOCK) {
			SI item = first(key, db);
			// Null when the basket sees no item of that key.
			if (item == null || !forEdit) return item;
			return edit(item, db);
		}
	}

	@Override
	public Iterator<SI> iterator(DataBasket db, boolean forEdit) {
		List<SI> items = visible(db);
		// A view of a fresh list, so later changes do not show. Calling remove on it throws
		// UnsupportedOperationException.
		if (!forEdit) return java.util.Collections.unmodifiableList(items).iterator();
		return new EditIterator(items.iterator(), db);
	}

	/**
	 * Takes the items for editing as it returns them, skipping those whose edit is vetoed or that
	 * are gone meanwhile.
	 */
	private class EditIterator implements Iterator<SI> {

		private final Iterator<SI> m_it;

		private final DataBasket m_db;

		private SI m_siNext = null;

		EditIterator(Iterator<SI> it, DataBasket db) {
			m_it = it;
			m_db = db;
		}

		@Override
		public boolean hasNext() {
			// Stops at the first item whose edit succeeds and keeps it, so calling hasNext
			// repeatedly starts only one edit.
			while (m_siNext == null && m_it.hasNext()) {
				SI item = m_it.next();
				try {
					synchronized (DataLock.LOCK) {
						// The list was taken earlier. The item is checked by identity against what
						// the basket sees now, under the same lock as the edit, so an item removed
						// or taken by another basket in between is skipped.
						if (visible(m_db).stream().anyMatch(i -> i == item)) m_siNext = edit(item, m_db);
					}
				} catch (VetoException e) {
					// skipped
				}
			}
			return m_siNext != null;
		}

		@Override
		public SI next() {
			if (!hasNext()) throw new NoSuchElementException();
			SI rt = m_siNext;
			m_siNext = null;
			return rt;
		}
	}

	/**
	 * The items a basket sees: the committed ones in their order, those removed through any basket
	 * left out and those edited through it replaced by the copy (those edited through another basket
	 * left out), then those added through it.
	 */
	private List<SI> visible(DataBasket db) {
		synchronized (DataLock.LOCK) {
			List<SI> rt = new ArrayList<SI>();
			for (SI item : items()) {
				StoringStockItemDBEntry e = pendingOf(item);
				// An item with a pending removal from any basket, or an edit by another basket, is
				// left out.
				if (e == null) rt.add(item);
				else if (e.getKind() == Kind.EDIT && isOwn(e, db)) rt.add(cast(e.getValue()));
			}
			for (StoringStockItemDBEntry e : m_lPending) {
				if (e.getKind() == Kind.ADD && isOwn(e, db)) rt.add(cast(e.getValue()));
			}
			return rt;
		}
	}

	private SI first(String key, DataBasket db) {
		for (SI item : visible(db)) {
			if (item.getName().equals(key)) return item;
		}
		return null;
	}

	private static boolean isOwn(StoringStockItemDBEntry e, DataBasket db) {
		// A null basket owns no entry. Without a basket, pending additions are unseen and edited
		// items are hidden.
		return db != null && e.getBasket() == db;
	}

	/**
	 * The open entry of an item: of the item added or removed, or of the original or copy edited.
	 */
	private StoringStockItemDBEntry pendingOf(StockItem item) {
		for (StoringStockItemDBEntry e : m_lPending) {
			// Compared by identity, so two equal items stay distinct.
			if (e.getValue() == item || e.getOriginal() == item) return e;
		}
		return null;
	}

	/**
	 * The committed items, read first if need be.
	 */
	private List<SI> items() {
		if (m_lItems == null || m_fReload) {
			// Cleared before reading, so a change signalled during the read causes another read at
			// the next access.
			m_fReload = false;
			List<SI> l = new ArrayList<SI>();
			for (Iterator<SI> it = m_plItems.iterator(); it.hasNext();) {
				SI item = it.next();
				if (item == null) continue;
				// Lets getAssociatedItem and itemChanged reach this stock.
				if (item instanceof StockItemImpl) ((StockItemImpl) item).setStock(this);
				l.add(item);
			}
			m_lItems = l;
		}
		return m_lItems;
	}

	private int indexOf(StockItem item) {
		List<SI> l = items();
		for (int i = 0; i < l.size(); i++) {
			if (l.get(i) == item) return i;
		}
		return -1;
	}

	@SuppressWarnings("unchecked")
	private SI cast(StockItem item) {
		return (SI) item;
	}

	// ///////////////////////////////////////////////////////
	// changing
	// ///////////////////////////////////////////////////////

	/**
	 * Adds an item. If the same basket has removed this very item, the removal is taken back instead.
	 * 
	 * @throws IllegalArgumentException if the stock holds the item already or the catalog has no
	 *             item of its name
	 * @throws IllegalStateException if another basket has a pending change of the item
	 */
	@Override
	public void add(SI item, DataBasket db) {
		synchronized (DataLock.LOCK) {
			checkKey(item.getName(), db);
			StoringStockItemDBEntry pending = pendingOf(item);
			if (pending != null) {
				if (!isOwn(pending, db) || pending.getKind() != Kind.REMOVE)
					throw new IllegalStateException("The item " + item + " of stock " + getName()
							+ " has a pending change in a data basket");
				// the basket puts back what it removed
				pending.markHandled();
				m_lPending.remove(pending);
			} else {
				// Compared by identity, so an equal item that is a different object is added as a
				// row of its own.
				if (indexOf(item) >= 0) throw new IllegalArgumentException("Stock " + getName() + " holds " + item + " already");
				// Captured before setStockOf overwrites it, so a rollback of the addition can
				// restore it.
				Stock<?, ?> former = stockOf(item);
				if (db == null) store(item);
				else putPending(new StoringStockItemDBEntry(db, this, Kind.ADD, item, null, former));
				// Set even while the addition is pending, so the item reads this catalog during
				// the basket.
				setStockOf(item, this);
			}
			fire(StockChangeListener::addedStockItems, new StockChangeEvent(this, item.getName(), 1, List.of(item), db));
		}
	}

	/**
	 * Removes an item. If the same basket has added it, the addition is dropped; if the same basket
	 * is editing it (the original or the copy is given), the edit is rolled back and the original is
	 * removed, which is what is returned then.
	 */
	@Override
	public SI remove(SI item, DataBasket db) throws VetoException {
		synchronized (DataLock.LOCK) {
			if (item == null) return null;
			StoringStockItemDBEntry pending = pendingOf(item);
			SI leaving;
			if (pending != null) {
				// Another basket's change, or a removal already pending, gives null without asking
				// the listeners.
				if (!isOwn(pending, db) || pending.getKind() == Kind.REMOVE) return null;
				leaving = cast(pending.getOriginal());
			} else {
				if (indexOf(item) < 0) return null;
				leaving = item;
			}
			StockChangeEvent e = new StockChangeEvent(this, leaving.getName(), 1, List.of(leaving), db);
			// Asked before anything changes, so a veto leaves the stock untouched.
			fireVeto(StockChangeListener::canRemoveStockItems, StockChangeListener::noRemoveStockItems, e);
			if (pending != null) {
				pending.markHandled();
				m_lPending.remove(pending);
				if (pending.getKind() == Kind.ADD) {
					setStockOf(leaving, pending.getFormerStock());
				} else {
					// The copy's edit is rolled back and replaced by a removal of the original in
					// the same basket, which that basket's commit then carries out.
					StockChangeEvent re = new StockChangeEvent(this, leaving.getName(), 1, List.of(pending.getValue()), db);
					fire(StockChangeListener::rollbackEditStockItems, re);
					putPending(new StoringStockItemDBEntry(db, this, Kind.REMOVE, leaving, null, null));
				}
			} else if (db == null) {
				unstore(leaving);
			} else {
				putPending(new StoringStockItemDBEntry(db, this, Kind.REMOVE, leaving, null, null));
			}
			fire(StockChangeListener::removedStockItems, e);
			return leaving;
		}
	}

	@Override
	public SI remove(String key, DataBasket db) throws VetoException {
		synchronized (DataLock.LOCK) {
			SI item = first(key, db);
			return item == null ? null : remove(item, db);
		}
	}

	/**
	 * Starts the edit of an item the basket sees: through a basket on a copy, without one on the
	 * item. The basket's own addition or copy is returned as it is.
	 */
	private SI edit(SI item, DataBasket db) throws VetoException {
		// The item comes from what the basket sees, so an entry found here is this basket's own
		// addition or edit copy.
		StoringStockItemDBEntry pending = pendingOf(item);
		if (pending != null) return cast(pending.getValue());
		StockItem copy = null;
		if (db != null) {
			if (item instanceof StockItemImpl) copy = ((StockItemImpl) item).getShallowClone();
			// The copy must be another object with the same name, or it would share state with the
			// original or sit under another key.
			if (copy == null || copy == item || !item.getName().equals(copy.getName()))
				throw new IllegalStateException("The item " + item
						+ " has no copy of the same name, so it cannot be edited through a data basket");
		}
		StockChangeEvent ce = new StockChangeEvent(this, item.getName(), 1, List.of(item), db);
		fireVeto(StockChangeListener::canEditStockItems, StockChangeListener::noEditStockItems, ce);
		if (db == null) {
			// the item itself is edited, and each change is stored at once
			fire(StockChangeListener::editingStockItems, ce);
			fire(StockChangeListener::commitEditStockItems, ce);
			return item;
		}
		// The original is kept so that commit can replace it at its own index.
		putPending(new StoringStockItemDBEntry(db, this, Kind.EDIT, copy, item, null));
		fire(StockChangeListener::editingStockItems, new StockChangeEvent(this, item.getName(), 1, List.of(copy), db));
		return cast(copy);
	}

	/**
	 * Stores the change of an item the stock holds; the item calls this from its setters.
	 */
	void itemChanged(StockItem item) {
		synchronized (DataLock.LOCK) {
			int i = indexOf(item);
			// Writes the stored row at the same index again.
			if (i >= 0) m_plItems.set(i, cast(item));
		}
	}

	private void putPending(StoringStockItemDBEntry e) {
		m_lPending.add(e);
		e.getBasket().put(e);
	}

	private void store(SI item) {
		List<SI> l = items();
		// items() is called before the stored add. Otherwise a reload could read the new row and
		// then l.add would list it twice. A failed store leaves the memory list unchanged.
		if (!m_plItems.add(item)) throw new IllegalStateException("The item " + item + " of stock " + getName() + " could not be stored");
		l.add(item);
	}

	private void unstore(SI item) {
		int i = indexOf(item);
		if (i < 0) return;
		m_plItems.remove(i);
		// Not null here, as indexOf read it.
		m_lItems.remove(i);
		// Cleared only if the item still points here.
		if (stockOf(item) == this) setStockOf(item, null);
	}

	private static Stock<?, ?> stockOf(StockItem item) {
		return item instanceof StockItemImpl ? ((StockItemImpl) item).getStock() : null;
	}

	private static void setStockOf(StockItem item, Stock<?, ?> s) {
		if (item instanceof StockItemImpl) ((StockItemImpl) item).setStock(s);
	}

	// ///////////////////////////////////////////////////////
	// commit and rollback
	// ///////////////////////////////////////////////////////

	/**
	 * Makes a pending change final and stores it.
	 */
	void commitEntry(StoringStockItemDBEntry dbe) {
		synchronized (DataLock.LOCK) {
			// Entries already taken back by add or remove are ignored.
			if (dbe.isHandled()) return;
			SI item = cast(dbe.getValue());
			switch (dbe.getKind()) {
			case ADD:
				store(item);
				break;
			case REMOVE:
				unstore(item);
				break;
			case EDIT:
				// If the original is no longer found by identity, for example after a reload, the
				// copy is appended as a new row.
				int i = indexOf(dbe.getOriginal());
				if (i >= 0) {
					m_plItems.set(i, item);
					m_lItems.set(i, item);
				} else {
					store(item);
				}
				setStockOf(item, this);
				break;
			}
			dbe.markHandled();
			m_lPending.remove(dbe);
			StockChangeEvent e = new StockChangeEvent(this, item.getName(), 1, List.of(item), dbe.getBasket());
			switch (dbe.getKind()) {
			case ADD:
				fire(StockChangeListener::commitAddStockItems, e);
				break;
			case REMOVE:
				fire(StockChangeListener::commitRemoveStockItems, e);
				break;
			case EDIT:
				fire(StockChangeListener::commitEditStockItems, e);
				break;
			}
		}
	}

	/**
	 * Drops a pending change.
	 */
	void rollbackEntry(StoringStockItemDBEntry dbe) {
		synchronized (DataLock.LOCK) {
			// Only the first handling goes on, so a second rollback, or a rollback after commit,
			// does nothing.
			if (!dbe.markHandled()) return;
			m_lPending.remove(dbe);
			StockItem item = dbe.getValue();
			StockChangeEvent e = new StockChangeEvent(this, item.getName(), 1, List.of(item), dbe.getBasket());
			switch (dbe.getKind()) {
			case ADD:
				setStockOf(item, dbe.getFormerStock());
				fire(StockChangeListener::rollbackAddStockItems, e);
				break;
			case REMOVE:
				fire(StockChangeListener::rollbackRemoveStockItems, e);
				break;
			case EDIT:
				fire(StockChangeListener::rollbackEditStockItems, e);
				break;
			}
		}
	}

	// ///////////////////////////////////////////////////////
	// persistence events
	// ///////////////////////////////////////////////////////

	/**
	 * The data source changed: the items are read again at the next access. Takes no lock, as the
	 * persistence manager may call it while it holds its own.
	 */
	@Override
	public void DatasourceChanged(boolean pumpUp) {
		m_fReload = true;
	}

	/**
	 * Another shop changed the stored list: the items are read again at the next access. Takes no
	 * lock, as the persistence manager calls it from its worker thread while it holds its own.
	 */
	@Override
	public void externalModificationOccurred() {
		m_fReload = true;
	}
}
