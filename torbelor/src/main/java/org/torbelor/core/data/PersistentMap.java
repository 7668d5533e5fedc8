package org.torbelor.core.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.torbelor.core.data.database.PersistenceManager;
import org.torbelor.core.data.events.DatasourceChangeListener;
import org.torbelor.core.data.events.DatasourceOnChangeListener;
import org.torbelor.core.data.events.ExternalModificationListener;
import org.torbelor.core.exceptions.NotImplementedException;

/**
 * Die Persistent Map kann ihre Daten ueber das PersistenceManagement permanent im Datenbestand
 * zu speichern.
 * 
 * Wird die Map zum speichern von 1:N verwendet, muss dies ueber forceMultikey angemerkt werden. 
 * Dann verwaltet das PersistenceManagement die Daten als Liste.
 * 
 * Null-Keys und Null-Values fuehren zu einer NullPointerException.
 * 
 * if you want to store Lists in this Map use Object as Value.
 * 
 *
 * @param <K> Key
 * @param <V> Value
 */
public class PersistentMap<K, V> implements Map<K, V>, DatasourceChangeListener, DatasourceOnChangeListener,
		ExternalModificationListener {

	/**
	 * Long.MAX_VALUE means a cached value never expires by age; only a zero timestamp, from
	 * invalidateCaches or before the first load, triggers a reload. Changing this field affects
	 * only maps created afterwards.
	 */
	public static long DEFAULT_CACHE_LIFETIME = Long.MAX_VALUE;

	private String dbid; // list id

	private Class ck = null; // key class
	private Class cv = null; // value class
	private Object recoveryContext = null;

	private Object host = null;

	private boolean forceMultiKey = false;

	private Object lock = new Object();

	private long cacheLifetime = DEFAULT_CACHE_LIFETIME; // caching strategy
	/**
	 * Stays -1 until the first count; a sizeTS of 0 forces that count.
	 */
	private int size = -1;
	private long sizeTS = 0;
	private Map<K, V> cache = new HashMap<K, V>();
	/**
	 * Holds the load time of each key in cache. In the small-loader mode get reads it for every
	 * cached key, so both maps must gain and lose keys together.
	 */
	private Map<K, Long> cacheTS = new HashMap<K, Long>();

	// large load vars
	private long largeLoadTS = 0; // if this value is 0, nothing updated for this list

	private List<ExternalModificationListener> externalModificationListeners = new ArrayList<ExternalModificationListener>();

	/**
	 * Create an persistent map and get updates from the datasource
	 * 
	 * @param host
	 *            Object which created the Map.
	 * @param id
	 *            ID of the map
	 * @param k
	 *            key class
	 * @param v
	 *            value class
	 */
	public PersistentMap(Object host, String id, Class k, Class v) {
		this(host, id, k, v, DEFAULT_CACHE_LIFETIME, null, false);
	}

	/**
	 * Create an persistent map and get updates from the datasource
	 * 
	 * @param host
	 *            Object which created the Map.
	 * @param id
	 *            ID of the map
	 * @param k
	 *            key class
	 * @param v
	 *            value class
	 * @param recoveryContext
	 *            an further object needed to dissolve the object serialization or new object init
	 */
	public PersistentMap(Object host, String id, Class k, Class v, Object recoveryContext) {
		this(host, id, k, v, DEFAULT_CACHE_LIFETIME, recoveryContext, false);
	}

	/**
	 * Create an persistent map and get updates from the datasource
	 * 
	 * @param host
	 *            Object which created the Map.
	 * @param id
	 *            ID of the map
	 * @param k
	 *            key class
	 * @param v
	 *            value class
	 * @param recoveryContext
	 *            an further object needed to dissolve the object serialization or new object init
	 * @param forceMultiKey
	 *            store every key with a list of values (1:n)
	 *            uses the internal list handling of the persistence manager
	 */
	public PersistentMap(Object host, String id, Class k, Class v, Object recoveryContext, boolean forceMultiKey) {
		this(host, id, k, v, DEFAULT_CACHE_LIFETIME, recoveryContext, forceMultiKey);
	}

	/**
	 * Create an persistent map and get updates from the datasource
	 * 
	 * @param host
	 *            Object which created the Map.
	 * @param id
	 *            ID of the map
	 * @param k
	 *            key class
	 * @param v
	 *            value class
	 * @param cacheLifetime
	 *            - cache refresh-interval in milliseconds
	 * @param recoveryContext
	 *            an further object needed to dissolve the object serialization or new object init
	 * @param forceMultiKey
	 *            store every key with a list of values (1:n)
	 *            uses the internal list handling of the persistence manager
	 */
	public PersistentMap(Object host, String id, Class k, Class v, long cacheLifetime, Object recoveryContext,
			boolean forceMultiKey) {
		this.host = host;
		dbid = id == null ? "none" : id;
		ck = k;
		cv = v;
		this.cacheLifetime = cacheLifetime;
		this.recoveryContext = recoveryContext;
		this.forceMultiKey = forceMultiKey;

		// Registers this map with the PersistenceManager singleton. The registration lasts until
		// unsubscribe, which must use the same raw list id.
		PersistenceManager.getInstance().addDatasourceChangedListener(this);
		PersistenceManager.getInstance().addDatasourceOnChangeListener(this);
		// external
		PersistenceManager.getInstance().attachExternalModificationListener(getListId(true), this);
	}

	/**
	 * Change the default cache lifetime of the map
	 * 
	 * @param cacheLifetime
	 *            - cache refresh-interval in milliseconds
	 */
	public void setCacheLifetime(long cacheLifetime) {
		this.cacheLifetime = cacheLifetime;
	}

	/**
	 * Has no effect; the recovery context is fixed at construction.
	 * 
	 * @param recoveryContext
	 *            ignored
	 */
	public void setRecoveryContext(Object recoveryContext) {

	}

	/**
	 * gets the List-ID (for debugging and serialization)
	 * 
	 * @return gets the id
	 */
	public String getListId() {
		return getListId(false);
	}

	/**
	 * gets the List-ID (for debugging and serialization)
	 * 
	 * @param raw
	 *            passed on to the persistence manager to get the raw id
	 * @return the id
	 */
	public String getListId(boolean raw) {
		return PersistenceManager.getInstance().getListId(getClass(), dbid, host, raw);
	}

	// ///////////////////////////////////////////////////////
	// Contains etc
	// ///////////////////////////////////////////////////////

	// Es muss zwischen forceMultikey und !forceMultikey unterschieden werden.

	/**
	 * Removes all entries from the datasource and the local caches
	 * 
	 */
	@Override
	public void clear() {
		synchronized (lock) {
			PersistenceManager.getInstance().removeListItems(getClass(), dbid, cv, ck, null, !forceMultiKey, host, null,
					null, null, false, -1);
			size = 0;
			// put does not count, so the size is counted again on the next call
			sizeTS = 0;
			cache.clear();
			cacheTS.clear();
			// Setting largeLoadTS to now rather than 0 stops performance mode from reloading the
			// just-cleared list on the next access.
			largeLoadTS = System.currentTimeMillis();
		}
	}

	/**
	 * clear the cached values of the list to be reloaded next time, disregarding their age.
	 * 
	 */
	public void invalidateCaches() {
		synchronized (lock) {
			// Zero timestamps force a reload on the next access regardless of cacheLifetime. The
			// cache is replaced, not cleared: a key set or values view handed out before, which its
			// caller may still be reading on another thread, keeps what was loaded.
			sizeTS = 0;
			largeLoadTS = 0;
			cache = new HashMap<K, V>();
			cacheTS.clear();
		}
	}

	/**
	 * Returns true if this Map contains a mapping for the specified key
	 */
	@Override
	public boolean containsKey(Object key) {
		if (key == null) {
			throw new NullPointerException();
		}
		// In multi key mode get always returns a new list object, so every non-null key counts as
		// contained.
		return get(key) != null; // Laziness
	}

	/**
	 * Not implemented, always throws a NotImplementedException.
	 * 
	 */
	@Override
	public boolean containsValue(Object value) {
		// due to it is not possible to distinct unique entries in the Map no value check can be performed
		throw new NotImplementedException();
	}

	// ///////////////////////////////////////////////////////
	// Entry Set
	// ///////////////////////////////////////////////////////

	/**
	 * Not implemented, always throws a NotImplementedException.
	 */
	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		throw new NotImplementedException();
	}

	/**
	 * reloads the entire map from the datasource if the cache has expired
	 */
	public void checkLargeLoad() {
		// Callers hold lock. The whole cache map is replaced and cacheTS is not touched, so
		// per-key timestamps only matter outside performance mode.
		if ((this.largeLoadTS == 0) || (System.currentTimeMillis() - this.largeLoadTS) > this.cacheLifetime) {
			this.cache = (Map<K, V>) PersistenceManager.getInstance().getLargeList(getClass(), dbid, cv, ck,
					!forceMultiKey, recoveryContext, host, null, true);
			this.largeLoadTS = System.currentTimeMillis();
		}
	}

	/**
	 * Inserts an complete List into the map
	 * 
	 * @param key
	 *            the key of the list
	 * @param list
	 *            the entire list of value
	 */
	public void addList(K key, List<Object> list) {
		// Writes only to the local cache; nothing is sent to the datasource.
		synchronized (lock) {
			this.cache.put(key, (V) list);
			this.cacheTS.put(key, System.currentTimeMillis());
		}
	}

	/**
	 * Gets an complete List from the map
	 * 
	 * @param key
	 *            the key of the list
	 * @return the list of value
	 */
	public List<Object> getList(Object key) {
		List list;
		synchronized (lock) {
			checkLargeLoad();
			list = (List<Object>) cache.get(key);
		}
		return list;
	}

	/**
	 * Returns the value to which this Map maps the specified key; in multi key mode a list of the values
	 */
	@Override
	public V get(Object key) {
		if (key == null) {
			throw new NullPointerException();
		}

		synchronized (lock) {

			// Modus
			boolean perfMode = PersistenceManager.getInstance().isPerformanceMode();
			if (perfMode) {
				// reload everything if the cache has expired
				checkLargeLoad();
			}
			if (this.forceMultiKey) {
				// A fresh list is built on every call; it is passed this map only in performance
				// mode.
				return (V) new PersistentList(host, dbid, cv, key, this.getClass(), ck, recoveryContext,
						perfMode ? this : null);
			}
			// cache access
			if (!perfMode) {
				// small loader
				if (cache.containsKey(key)) {
					// A cached entry older than cacheLifetime is fetched again. For example, with
					// lifetime 5000, cached at 1000 and read at 7000, 6000 > 5000 reloads it. No
					// result drops the entry and lowers size; exactly one result replaces it.
					if (((System.currentTimeMillis() - cacheTS.get(key).longValue()) > cacheLifetime)) {
						// update from PM
						List<Object> os = PersistenceManager.getInstance().getFromList(getClass(), dbid, cv, ck, key,
								!this.forceMultiKey, recoveryContext, host, null);
						if (os.size() == 0) {
							// no entries found, delete entry
							this.cache.remove(key);
							this.cacheTS.remove(key);
							this.size--;
						}
						if (os.size() == 1) {
							this.cache.put((K) key, (V) os.get(0));
							this.cacheTS.put((K) key, System.currentTimeMillis());
						}
						// More than one object for a single key is treated as a corrupted
						// datasource.
						if (os.size() > 1) {
							// there is something wrong with the db-structure
							throw new RuntimeException(
									"Persistence Manager returned more than one object. datasource maybe corrupted.");
						}
					}
				} else {
					// update from PM
					List<Object> os = PersistenceManager.getInstance().getFromList(getClass(), dbid, cv, ck, key,
							!this.forceMultiKey, recoveryContext, host, null);
					// A miss stores the single result and raises size; with no result nothing is
					// cached and null is returned.
					if (os.size() == 1) {
						this.cache.put((K) key, (V) os.get(0));
						this.cacheTS.put((K) key, System.currentTimeMillis());
						this.size++;
					}
					if (os.size() > 1) {
						// there is something wrong with the db-structure
						throw new RuntimeException(
								"Persistence Manager returned more than one object. datasource maybe corrupted.");
					}
				}
			}

			// if object in cache, return it.
			if (this.cache.containsKey(key)) {

				return this.cache.get(key);
			}

			return null;
		}
	}

	// ///////////////////////////////////////////////////////
	// Empty
	// ///////////////////////////////////////////////////////

	/**
	 * Returns true if this Map contains no entries
	 */
	@Override
	public boolean isEmpty() {
		if (size() < 1) {
			return true;
		} else {
			return false;
		}
	}

	// ///////////////////////////////////////////////////////
	// Key Set & Value Set
	// ///////////////////////////////////////////////////////

	/**
	 * Returns a Set view of the keys contained in this map
	 */
	@Override
	public Set<K> keySet() {
		synchronized (lock) {
			if (PersistenceManager.getInstance().isPerformanceMode()) {
				// After the reload, the cache's own key view is returned, not a copy; removing
				// from it affects only the local cache, not the datasource.
				checkLargeLoad();
				// return cache key
				return cache.keySet();
			} else {
				// return internal list
				List<Object> pmrt = PersistenceManager.getInstance().getEntireList(getClass(), dbid, cv, ck,
						!this.forceMultiKey, true, recoveryContext, host, null, true);
				// format
				Set<K> rt = new HashSet<K>();
				for (Object o : pmrt) {
					rt.add((K) o);
				}
				return rt;
			}
		}
	}

	// ///////////////////////////////////////////////////////
	// Put & Put All
	// ///////////////////////////////////////////////////////

	/**
	 * Inserts a mapping into this map. Returns the value if it was stored, otherwise null. In multi key mode
	 * the value must be a List.
	 */
	@Override
	public V put(K key, V value) {
		if (key == null || value == null) {
			throw new NullPointerException();
		}

		// Removing first keeps elements of the previous list from staying under the key. Each
		// element is then stored separately, and the local cache is reloaded on the next access.
		if (this.forceMultiKey) {
			// remove the old list, then add every element
			this.remove(key);

			List l = (List<Object>) value;
			Iterator it = l.iterator();
			while (it.hasNext()) {
				PersistenceManager.getInstance().addToList(getClass(), dbid, cv, ck, it.next(), key, !forceMultiKey,
						host, -1, false);
			}
			invalidateCaches();
			return value;
		}

		synchronized (lock) {
			// send PM
			Object oPM = PersistenceManager.getInstance().addToList(getClass(), dbid, cv, ck, value, key,
					!forceMultiKey, host, -1, false);
			// The cache is updated only when the manager returns an object; size is not changed
			// here.
			if (oPM != null) {
				this.cache.put(key, value);
				this.cacheTS.put(key, System.currentTimeMillis());

				return value;
			} else {
				return null;
			}
		}
	}

	/**
	 * Copies all of the mappings from the specified Map to this Map
	 * 
	 */
	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		// Entries go through put one by one; a null key or value stops with a NullPointerException
		// after earlier entries have been stored.
		for (K k : m.keySet()) {
			put(k, m.get(k));
		}
	}

	// ///////////////////////////////////////////////////////
	// Remove
	// ///////////////////////////////////////////////////////

	/**
	 * Removes the mapping for this key from this map if present
	 */
	@Override
	public V remove(Object key) {
		// get runs first and outside the lock, so it also throws on a null key. The datasource
		// removal runs even when get found nothing, but size is lowered only for a found value.
		V rt = get(key); // less performance, needed for the return value
		synchronized (lock) {
			PersistenceManager.getInstance().removeListItems(getClass(), dbid, cv, ck, key, !forceMultiKey, host,
					null, null, null, false, -1);
			if (rt != null) {
				// destroy cache entry
				cache.remove(key);
				cacheTS.remove(key);
				size--;
			}

		}
		return rt;
	}

	// ///////////////////////////////////////////////////////
	// SIZE
	// ///////////////////////////////////////////////////////

	/**
	 * Returns the number of entries in this map.
	 */
	@Override
	public int size() {
		// force large mode
		if (PersistenceManager.getInstance().isPerformanceMode()) {
			synchronized (lock) {
				checkLargeLoad();
				// return cache list size
				return cache.size();
			}
		} else {
			// only update after the cache lifetime
			if ((this.sizeTS == 0) || (System.currentTimeMillis() - this.sizeTS) > this.cacheLifetime) {
				if (this.forceMultiKey) {
					this.size = this.keySet().size();
				} else {
					// get from PM
					this.size = PersistenceManager.getInstance().countListItems(getClass(), // class
							dbid, // list id
							cv, // value class
							ck, // reference class
							null, // reference object
							!this.forceMultiKey, // single key mode
							host, // host for event marking
							null);
				}
			}
			// return local knowledge
			return this.size;
		}
	}

	// ///////////////////////////////////////////////////////
	// Values
	// ///////////////////////////////////////////////////////

	/**
	 * Returns a Collection view of the values contained in this map.
	 */
	@Override
	public Collection<V> values() {
		if (this.forceMultiKey) {
			throw new NotImplementedException();
		}
		if (PersistenceManager.getInstance().isPerformanceMode()) {
			synchronized (lock) {
				// Returns the cache's own values view, not a copy.
				checkLargeLoad();
				// return cache list values
				return cache.values();
			}
		} else {
			// return internal list
			List<Object> pmrt = PersistenceManager.getInstance().getEntireList(getClass(), dbid, cv, ck,
					!this.forceMultiKey, false, recoveryContext, host, null, true);
			return (Collection<V>) pmrt;
		}
	}

	/**
	 * Called when the datasource changed. Invalidates the caches or forwards the event to the host.
	 * 
	 * @param pumpUp
	 *            true to forward the event to the host instead of invalidating the caches
	 */
	@Override
	public void DatasourceChanged(boolean pumpUp) {
		// Without pumpUp only the local caches are dropped. With pumpUp the event goes to the host
		// if it implements the listener, and the caches stay as they are.
		if (!pumpUp) {
			invalidateCaches();
		} else {
			if (host != null) {
				if (host instanceof DatasourceChangeListener) {
					((DatasourceChangeListener) host).DatasourceChanged(true);
				}
			}
		}
	}

	/**
	 * Unsubscribe this list from events and listeners. More or less a destructor
	 */
	public void unsubscribe() {
		PersistenceManager.getInstance().removeDatasourceChangedListener(this);
		PersistenceManager.getInstance().removeDatasourceOnChangeListener(this);
		// external
		PersistenceManager.getInstance().dettachExternalModificationListener(getListId(true), this);
	}

	@Override
	public void DatasourceOnChange() {
		if (host != null) {
			if (host instanceof DatasourceOnChangeListener) {
				((DatasourceOnChangeListener) host).DatasourceOnChange();
			}
		}
	}

	@Override
	public String toString() {
		// Builds the id through the PersistenceManager on every call.
		return getListId();
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// External Modification Listener
	// //////////////////////////////////////////////////////////////////////////////////

	/**
	 * Adds an external modification listener, which is notified when an external modification occurred.
	 * 
	 * @param eml
	 *            External Modification Listener to add
	 * @return true if the listener was added, false if it is null or already registered
	 */
	public boolean addExternalModificationListener(ExternalModificationListener eml) {

		synchronized (lock) {

			if (eml == null) {
				return false;
			}

			// Duplicates are detected by equals.
			if (externalModificationListeners.contains(eml)) {
				return false;
			}

			externalModificationListeners.add(eml);

			return true;
		}
	}

	/**
	 * Remove External modificatin listener eml
	 * 
	 * @param eml
	 *            External Modification Listener to remove
	 */
	public void removeExternalModificationListener(ExternalModificationListener eml) {

		if (eml == null) {
			return;
		}
		synchronized (lock) {
			externalModificationListeners.remove(eml);
		}
	}

	/**
	 * Invalidates the local caches and forwards the event to the host and all registered listeners.
	 */
	@Override
	public void externalModificationOccurred() {
		// update daten im cache
		invalidateCaches();
		// forward to host
		if (host != null) {
			if (host instanceof ExternalModificationListener) {
				((ExternalModificationListener) host).externalModificationOccurred();
			}
		}
		// Iterates over a copy, so a listener may add or remove listeners during the callback
		// without a ConcurrentModificationException. The copy is taken under the lock that guards
		// adding and removing.
		List<ExternalModificationListener> cEmls;
		synchronized (lock) {
			cEmls = new ArrayList<ExternalModificationListener>(externalModificationListeners);
		}
		for (ExternalModificationListener eml : cEmls) {
			eml.externalModificationOccurred();
		}
	}

}
