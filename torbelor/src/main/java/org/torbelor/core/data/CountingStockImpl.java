package org.torbelor.core.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.torbelor.core.data.DataBasketEntryImpl.Kind;
import org.torbelor.core.data.events.StockChangeEvent;
import org.torbelor.core.data.events.StockChangeListener;
import org.torbelor.core.data.events.VetoException;
import org.torbelor.core.data.interfaces.Catalog;
import org.torbelor.core.data.interfaces.CatalogItem;
import org.torbelor.core.data.interfaces.CountingStock;
import org.torbelor.core.data.interfaces.DataBasket;
import org.torbelor.core.data.interfaces.StockItem;
import org.torbelor.core.exceptions.NotEnoughElementsException;

/**
 * A counting stock whose counts are stored through the persistence manager, so a stock made with
 * the same identifier after a restart holds them again.
 * <p>
 * <b>Storage.</b> The committed count of each key is kept in a {@link PersistentMap} from key to
 * {@link Integer}, whose table is named after the class of the stock and its identifier; a key
 * whose count drops to 0 leaves the map.
 * <p>
 * <b>Data baskets.</b> Pending changes are held in memory as {@link CountingStockItemDBEntry}s, one
 * per basket, key and direction. The count a basket sees is the committed count, less the items
 * removed through any basket (they are reserved until commit or rollback), plus the items added
 * through this basket. A commit stores the new count; a rollback drops the entry. Without a basket
 * the count is stored at once.
 * 
 * @param <SI> the type of the stock items
 * @param <CI> the type of the catalog items
 */
public class CountingStockImpl<SI extends StockItem, CI extends CatalogItem> extends StockImpl<SI, CI> implements CountingStock<SI, CI> {

	private final transient StockIdentifier<SI, CI> m_siId;

	/**
	 * The committed counts by key; only counts above 0.
	 */
	private final transient PersistentMap<String, Integer> m_pmCounts;

	/**
	 * The open entries.
	 */
	private final transient List<CountingStockItemDBEntry> m_lPending = new ArrayList<CountingStockItemDBEntry>();

	/**
	 * Creates the stock; its stored counts are read when they are first asked for.
	 * 
	 * @param id the identifier, whose name names the stored contents
	 * @param catalog the catalog whose entries the stock counts
	 */
	public CountingStockImpl(StockIdentifier<SI, CI> id, Catalog<CI> catalog) {
		// The stock's name and the map's table both come from id.toString(), so a stock made with
		// an equal identifier reads the same stored counts.
		super(id.toString(), catalog);
		m_siId = id;
		m_pmCounts = new PersistentMap<String, Integer>(this, id.toString(), String.class, Integer.class);
	}

	/**
	 * @return the identifier of this stock
	 */
	public StockIdentifier<SI, CI> getIdentifier() {
		return m_siId;
	}

	// ///////////////////////////////////////////////////////
	// reading
	// ///////////////////////////////////////////////////////

	@Override
	public int countItems(String key, DataBasket db) {
		synchronized (DataLock.LOCK) {
			// A null key counts as 0 here, while remove() throws for it.
			if (key == null) return 0;
			int rt = committed(key);
			for (CountingStockItemDBEntry e : m_lPending) {
				if (!key.equals(e.getSecondaryKey())) continue;
				// Removals of every basket are subtracted, because they are reserved, but only
				// this basket's additions are added. Example: committed 5, basket A removing 2,
				// basket B adding 3: A sees 3, B sees 6, no basket sees 3.
				if (e.getKind() == Kind.REMOVE) rt -= e.getCount();
				else if (db != null && e.getBasket() == db) rt += e.getCount();
			}
			return rt;
		}
	}

	/**
	 * Returns the keys in their natural order.
	 */
	@Override
	public Set<String> keySet(DataBasket db) {
		synchronized (DataLock.LOCK) {
			// The TreeSet gives the natural key order. Keys known only from pending entries are
			// added so that this basket's new keys appear.
			Set<String> keys = new TreeSet<String>(m_pmCounts.keySet());
			for (CountingStockItemDBEntry e : m_lPending)
				keys.add(e.getSecondaryKey());
			// This drops keys with nothing left for this basket, e.g. keys whose items other
			// baskets have all reserved.
			keys.removeIf(k -> countItems(k, db) < 1);
			return keys;
		}
	}

	@Override
	public int size(DataBasket db) {
		synchronized (DataLock.LOCK) {
			int rt = 0;
			// The size is the total number of items, not the number of keys.
			for (String k : keySet(db))
				rt += countItems(k, db);
			return rt;
		}
	}

	private int committed(String key) {
		Integer rt = m_pmCounts.get(key);
		return rt == null ? 0 : rt;
	}

	// ///////////////////////////////////////////////////////
	// changing
	// ///////////////////////////////////////////////////////

	@Override
	public void add(String key, int count, DataBasket db) {
		if (count < 0) throw new IllegalArgumentException("Negative count " + count);
		synchronized (DataLock.LOCK) {
			checkKey(key, db);
			// checkKey runs before this test, so a zero count still goes through it.
			if (count == 0) return;
			if (db == null) {
				store(key, committed(key) + count);
			} else {
				// An addition first cancels this basket's own pending removals of the key; only
				// the rest becomes a pending addition. Example: after removing 3, adding 5 drops
				// the removal entry and leaves an addition of 2.
				int rest = takeBack(key, count, db, Kind.REMOVE);
				if (rest > 0) putPending(key, rest, db, Kind.ADD);
			}
			// The event carries the full count, including the part that was taken back.
			fire(StockChangeListener::addedStockItems, new StockChangeEvent(this, key, count, null, db));
		}
	}

	@Override
	public void remove(String key, int count, DataBasket db) throws VetoException {
		if (count < 0) throw new IllegalArgumentException("Negative count " + count);
		if (key == null) throw new NullPointerException("key");
		synchronized (DataLock.LOCK) {
			if (count == 0) return;
			// This is the count as this basket sees it, so a basket can remove its own pending
			// additions but never items reserved by another basket.
			int available = countItems(key, db);
			if (available < count)
				throw new NotEnoughElementsException("Stock " + getName() + " holds " + available + " item(s) named '" + key + "', not " + count);
			StockChangeEvent e = new StockChangeEvent(this, key, count, null, db);
			// Listeners are asked before anything changes, so a veto leaves the counts and the
			// entries as they were.
			fireVeto(StockChangeListener::canRemoveStockItems, StockChangeListener::noRemoveStockItems, e);
			if (db == null) {
				store(key, committed(key) - count);
			} else {
				int rest = takeBack(key, count, db, Kind.ADD);
				if (rest > 0) putPending(key, rest, db, Kind.REMOVE);
			}
			fire(StockChangeListener::removedStockItems, e);
		}
	}

	/**
	 * Lowers the basket's open entries of a key and kind by up to count items.
	 * 
	 * @return the number of items not taken back
	 */
	private int takeBack(String key, int count, DataBasket db, Kind kind) {
		int rest = count;
		// The loop runs over a copy because emptied entries are removed from m_lPending inside it.
		for (CountingStockItemDBEntry e : new ArrayList<CountingStockItemDBEntry>(m_lPending)) {
			if (rest == 0) break;
			if (e.getBasket() != db || e.getKind() != kind || !key.equals(e.getSecondaryKey())) continue;
			int take = Math.min(rest, e.getCount());
			e.setCount(e.getCount() - take);
			rest -= take;
			if (e.getCount() == 0) {
				// A handled entry is pruned from its basket, and a later commit or rollback of it
				// does nothing.
				e.markHandled();
				m_lPending.remove(e);
			}
		}
		return rest;
	}

	/**
	 * Adds items to the basket's open entry of a key and kind, or puts a new one.
	 */
	private void putPending(String key, int count, DataBasket db, Kind kind) {
		for (CountingStockItemDBEntry e : m_lPending) {
			if (e.getBasket() == db && e.getKind() == kind && key.equals(e.getSecondaryKey())) {
				e.setCount(e.getCount() + count);
				return;
			}
		}
		CountingStockItemDBEntry e = new CountingStockItemDBEntry(db, this, kind, key, count);
		m_lPending.add(e);
		// Only a new entry is put into the basket; an existing one is already there and just
		// grows.
		db.put(e);
	}

	private void store(String key, int count) {
		// A count of 0 leaves the map, which keeps the rule that the map holds only counts above
		// 0.
		if (count == 0) {
			m_pmCounts.remove(key);
		} else if (m_pmCounts.put(key, count) == null) {
			throw new IllegalStateException("The count of " + key + " in stock " + getName() + " could not be stored");
		}
	}

	// ///////////////////////////////////////////////////////
	// commit and rollback
	// ///////////////////////////////////////////////////////

	/**
	 * Makes a pending change final and stores it.
	 */
	void commitEntry(CountingStockItemDBEntry dbe) {
		synchronized (DataLock.LOCK) {
			// The entry may have been taken back to 0 and handled after the basket selected it.
			if (dbe.isHandled()) return;
			String key = dbe.getSecondaryKey();
			int n = dbe.getCount();
			boolean add = dbe.getKind() == Kind.ADD;
			// A removal was already subtracted from every view while pending, so committing it
			// changes no view. Example: committed 5 with a pending removal of 2 shows 3, and after
			// the commit 3 is stored and still shown.
			store(key, committed(key) + (add ? n : -n));
			// The entry is marked handled only after store() succeeds; if storing throws, it stays
			// open.
			dbe.markHandled();
			m_lPending.remove(dbe);
			StockChangeEvent e = new StockChangeEvent(this, key, n, null, dbe.getBasket());
			fire(add ? StockChangeListener::commitAddStockItems : StockChangeListener::commitRemoveStockItems, e);
		}
	}

	/**
	 * Drops a pending change.
	 */
	void rollbackEntry(CountingStockItemDBEntry dbe) {
		synchronized (DataLock.LOCK) {
			// markHandled() returns false for an entry already handled, so a second rollback does
			// nothing. The committed count is never touched here.
			if (!dbe.markHandled()) return;
			m_lPending.remove(dbe);
			StockChangeEvent e = new StockChangeEvent(this, dbe.getSecondaryKey(), dbe.getCount(), null, dbe.getBasket());
			fire(dbe.getKind() == Kind.ADD ? StockChangeListener::rollbackAddStockItems : StockChangeListener::rollbackRemoveStockItems, e);
		}
	}
}
