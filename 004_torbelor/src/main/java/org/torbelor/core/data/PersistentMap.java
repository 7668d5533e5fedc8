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
 * This Map is backed by the PersistenceManager and caches values per key with timestamps. In
 * performance mode the whole map is loaded into the cache at once. With forceMultiKey each key
 * maps to a PersistentList of values. Null keys and values are rejected.
 */
public class PersistentMap<K, V> implements Map<K, V>,
        DatasourceChangeListener, DatasourceOnChangeListener, ExternalModificationListener {

    public static long DEFAULT_CACHE_LIFETIME = Long.MAX_VALUE;

    private String dbid;
    private Class keyClass = null;
    private Class valueClass = null;
    private Object recoveryContext = null;
    private Object host = null;
    private boolean forceMultiKey = false;
    private Object lock = new Object();

    private long cacheLifetime = DEFAULT_CACHE_LIFETIME;
    private int size = -1;
    private long sizeTS = 0L;
    private Map<K, V> cache = new HashMap<K, V>();
    private Map<K, Long> cacheTS = new HashMap<K, Long>();
    private long largeLoadTS = 0L;

    private List<ExternalModificationListener> externalModificationListeners = new ArrayList<ExternalModificationListener>();

    public PersistentMap(Object host, String id, Class keyClass,
                         Class valueClass) {

        this(host, id, keyClass, valueClass, DEFAULT_CACHE_LIFETIME, null, false);
    }

    public PersistentMap(Object host, String id, Class keyClass,
                         Class valueClass, Object recoveryObject) {

        this(host, id, keyClass, valueClass, DEFAULT_CACHE_LIFETIME, recoveryObject, false);
    }

    public PersistentMap(Object host, String id, Class keyClass,
                         Class valueClass, Object recoveryContext,
                         boolean forceMultiKey) {

        this(host, id, keyClass, valueClass, DEFAULT_CACHE_LIFETIME, recoveryContext, forceMultiKey);
    }

    public PersistentMap(Object host, String id, Class keyClass,
                         Class valueClass, long cacheLifeTime,
                         Object recoveryObject,
                         boolean forceMultiKey) {
        this.host = host;
        // A null id becomes "none", so maps of the same class and host created without an id share
        // one storage location.
        this.dbid = id == null ? "none" : id;
        this.keyClass = keyClass;
        this.valueClass = valueClass;
        this.cacheLifetime = cacheLifeTime;
        this.recoveryContext = recoveryObject;
        this.forceMultiKey = forceMultiKey;
        // Unlike PersistentList, a map always registers with the PersistenceManager. unsubscribe()
        // removes all three registrations.
        PersistenceManager.getInstance().addDatasourceChangedListener(this);
        PersistenceManager.getInstance().addDatasourceOnChangeListener(this);
        PersistenceManager.getInstance().attachExternalModificationListener(getListId(true), this);
    }

    /**
     * Sets a custom cache lifetime for this list.
     *
     * @param newCLT The new Cache Lifetime.
     */
    public void setCacheLifetime(long newCLT) {
        this.cacheLifetime = newCLT;
    }

    public void setRecoveryContext(Object recoveryContext) {
    }

    public String getListId() {
        return getListId(false);
    }

    public String getListId(boolean raw) {
        return PersistenceManager.getInstance().getListId(getClass(), dbid, host, raw);
    }

    @Override
    public void clear() {
        synchronized (lock) {
            // After clearing the store, the empty cache counts as a complete and current load.
            // checkLargeLoad therefore makes no query until cacheLifetime has passed.
            PersistenceManager.getInstance().removeListItems(getClass(), dbid, valueClass,
                    keyClass, null, true, host, null, null, null, false, -1);
            size = 0;
            sizeTS = System.currentTimeMillis();
            cache.clear();
            cacheTS.clear();
            largeLoadTS = System.currentTimeMillis();
        }
    }

    public void invalidateCaches() {
        synchronized (lock) {
            // Zero timestamps force a reload of the size and of the full map on next use.
            sizeTS = 0L;
            largeLoadTS = 0L;
            cache.clear();
            cacheTS.clear();
        }
    }

    @Override
    public boolean containsKey(Object key) {
        if (key == null)
            throw new NullPointerException();
        // Presence means get() returns non-null, which works because put rejects null values. In
        // multi-key mode get() always returns a list, so this is true for every non-null key.
        boolean rt = get(key) != null;
        return rt;
    }

    @Override
    public boolean containsValue(Object value) {
        throw new NotImplementedException();
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        throw new NotImplementedException();
    }

    /**
     * Loads the entire map into the cache if it has not been loaded yet or the load has expired.
     */
    public void checkLargeLoad() {
        // This method takes no lock itself. Every caller shown holds lock, because it replaces the
        // whole cache map. Per-key entries in cacheTS are left as they were.
        if (largeLoadTS == 0L
                || System.currentTimeMillis() - largeLoadTS > cacheLifetime) {
            cache = (Map<K, V>) PersistenceManager.getInstance()
                    .getLargeList(getClass(), dbid, valueClass, keyClass,
                            !forceMultiKey, recoveryContext, host, null, true);
            largeLoadTS = System.currentTimeMillis();
        }
    }

    /**
     * This does not take the map's lock. The stored value is a List cast to V, as used in
     * multi-key mode.
     */
    public void addList(K key, List<Object> list) {
        cache.put(key, (V) list);
    }

    public List<Object> getList(Object key) {
        synchronized (lock) {
            // The full map is loaded before reading, even outside performance mode.
            checkLargeLoad();
            return (List<Object>) cache.get(key);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public V get(Object key) {
        if (key == null)
            throw new NullPointerException();

        synchronized (lock) {

            // In performance mode the whole map is cached, so the per-key queries below are
            // skipped and the answer comes from the cache.
            boolean perfMode = PersistenceManager.getInstance().isPerformanceMode();
            if (perfMode)
                checkLargeLoad();
            // Multi-key mode always returns a new list view bound to this key, even if nothing is
            // stored. The map is handed over only in performance mode, so the list then reads and
            // appends through the map's cache. Otherwise the list queries the store itself.
            if (forceMultiKey) {
                PersistentList rt = new PersistentList(
                        host,
                        dbid,
                        valueClass, key, getClass(), keyClass,
                        recoveryContext, perfMode ? this : null);
                return (V) rt;
            }
            if (!perfMode) {
                // A cached entry is refetched only after aging past cacheLifetime. With the
                // default Long.MAX_VALUE that never happens.
                if (cache.containsKey(key)) {
                    if (System.currentTimeMillis()
                            - cacheTS.get(key) > cacheLifetime) {

                        List<Object> os = PersistenceManager.getInstance()
                                .getFromList(getClass(), dbid, valueClass,
                                        keyClass, key, !forceMultiKey,
                                        recoveryContext, host, null);

                        // If the entry is gone from the store, it is dropped from the cache and
                        // the count. More than one value for one key is treated as a corrupted
                        // datasource.
                        if (os.size() == 0) {
                            cache.remove(key);
                            cacheTS.remove(key);
                            size--;
                        }

                        if (os.size() == 1) {
                            cache.put((K) key, (V) os.get(0));
                            cacheTS.put((K) key, System.currentTimeMillis());
                        }

                        if (os.size() > 1)
                            throw new RuntimeException(
                                    "Persistence Manager returned more than one object. datasource maybe corrupted.");
                    }
                } else {
                    // On the first lookup of a key, only a single match is cached. No match leaves
                    // the cache unchanged, so the next call queries again.
                    List<Object> os = PersistenceManager.getInstance()
                            .getFromList(getClass(), dbid, valueClass,
                                    keyClass, key, !forceMultiKey,
                                    recoveryContext, host, null);
                    if (os.size() == 1) {
                        cache.put((K) key, (V) os.get(0));
                        cacheTS.put((K) key, System.currentTimeMillis());
                        size++;
                    }

                    if (os.size() > 1)
                        throw new RuntimeException(
                                "Persistence Manager returned more than one object. datasource maybe corrupted.");
                }
            }
            if (cache.containsKey(key))
                return cache.get(key);
            return null;
        }
    }

    @Override
    public boolean isEmpty() {
        if (size() < 1)
            return true;
        return false;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Set<K> keySet() {
        synchronized (lock) {
            // Performance mode returns the cache's own key set. Otherwise a new set is built from
            // the store's result on every call.
            if (PersistenceManager.getInstance().isPerformanceMode()) {
                checkLargeLoad();
                return cache.keySet();
            }
            List<Object> pmrt = PersistenceManager.getInstance()
                    .getEntireList(getClass(), dbid, valueClass, keyClass,
                            !forceMultiKey, true, recoveryContext, host, null,
                            true);
            Set<K> rt = new HashSet<K>();
            for (Object o : pmrt) {
                rt.add((K) o);
            }

            return rt;
        }
    }

    @Override
    public V put(K key, V value) {
        if (key == null || value == null)
            throw new NullPointerException();
        // Multi-key put replaces the key's whole list: stored values are removed, then each
        // element of value is added, so value must be a List. This path takes no lock, leaves the
        // cache alone, and returns the given value.
        if (forceMultiKey) {

            this.remove(key);
            List l = (List) value;
            Iterator it = l.iterator();
            while (it.hasNext()) {

                PersistenceManager.getInstance().addToList(
                        getClass(),
                        dbid,
                        valueClass,
                        keyClass,
                        it.next(),
                        key,
                        !forceMultiKey,
                        host,
                        -1,
                        false);
            }

            return value;

        }

        synchronized (lock) {
            // A null identifier means the store did not take the value. The cache is then
            // unchanged and null is returned.
            if (PersistenceManager.getInstance().addToList(getClass(), dbid,
                    valueClass, keyClass, value, key, !forceMultiKey, host, -1,
                    false) != null) {
                this.cache.put(key, value);
                cacheTS.put(key, System.currentTimeMillis());
                return value;
            }
            return null;
        }
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        for (Object k : map.keySet())
            put((K) k, map.get(k));
    }

    @Override
    public V remove(Object key) {
        // The previous value comes from get() before the lock is taken. In multi-key mode it is a
        // PersistentList, so it is never null here.
        V rt = get(key);
        synchronized (lock) {
            PersistenceManager.getInstance().removeListItems(getClass(), dbid,
                    valueClass, keyClass, key, !forceMultiKey, host, null, null,
                    null, false, -1);
            if (rt != null) {
                cache.remove(key);
                cacheTS.remove(key);
                size--;
            }
        }
        return rt;
    }

    @Override
    public int size() {
        // In performance mode the size is the number of cached keys.
        if (PersistenceManager.getInstance().isPerformanceMode()) {
            synchronized (lock) {
                checkLargeLoad();
                return cache.size();
            }
        }
        // This path never sets sizeTS. After an invalidation each call recounts until clear()
        // stores a timestamp. Multi-key mode counts distinct keys rather than stored items.
        if (sizeTS == 0L || System.currentTimeMillis() - sizeTS > cacheLifetime) {
            if (forceMultiKey) {
                size = keySet().size();
            } else {
                size = PersistenceManager.getInstance().countListItems(
                        getClass(), dbid, valueClass, keyClass, null,
                        !forceMultiKey, host, null);
            }
        }
        return size;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Collection<V> values() {
        // values() is not supported in multi-key mode.
        if (forceMultiKey)
            throw new NotImplementedException();
        if (PersistenceManager.getInstance().isPerformanceMode()) {
            synchronized (lock) {
                checkLargeLoad();
                // This returns the cache's own values view, not a copy.
                return cache.values();
            }
        }
        List<Object> pmrt = PersistenceManager.getInstance().getEntireList(
                getClass(), dbid, valueClass, keyClass, !forceMultiKey, false,
                recoveryContext, host, null, true);
        return (Collection<V>) pmrt;
    }

    /**
     * Invalidates the cache.
     *
     * @see org.torbelor.core.data.events.DatasourceChangeListener#DatasourceChanged(boolean)
     */
    @Override
    public void DatasourceChanged(boolean cascade) {
        if (!cascade) {
            // A non-cascading change invalidates the caches. A cascading one is only forwarded to
            // the host.
            invalidateCaches();
        } else {
            if (host != null && host instanceof DatasourceChangeListener) {
                ((DatasourceChangeListener) host).DatasourceChanged(true);
            }
        }
    }

    public void unsubscribe() {
        PersistenceManager.getInstance().removeDatasourceChangedListener(this);
        PersistenceManager.getInstance().removeDatasourceOnChangeListener(this);
        PersistenceManager.getInstance().dettachExternalModificationListener(getListId(true), this);
    }

    /**
     * @see org.torbelor.core.data.events.DatasourceOnChangeListener#DatasourceOnChange()
     */
    @Override
    public void DatasourceOnChange() {
        if (host != null && host instanceof DatasourceOnChangeListener) {
            ((DatasourceOnChangeListener) host).DatasourceOnChange();
        }
    }

    @Override
    public String toString() {
        return getListId();
    }

    public boolean addExternalModificationListener(ExternalModificationListener eml) {
        synchronized (lock) {
            if (eml == null || externalModificationListeners.contains(eml)) return false;
            return externalModificationListeners.add(eml);
        }
    }

    public void removeExternalModificationListener(ExternalModificationListener eml) {
        if (eml == null) return;
        synchronized (lock) {
           externalModificationListeners.remove(eml);
        }
    }

    @Override
    public void externalModificationOccurred() {
        // The caches are invalidated before notifying, so the host and listeners read fresh data.
        invalidateCaches();
        if (host != null && host instanceof ExternalModificationListener) {
            ((ExternalModificationListener) host).externalModificationOccurred();
        }
        // Iterating over a copy lets listeners change the listener list during notification.
        List<ExternalModificationListener> cEmls = new ArrayList<ExternalModificationListener>(externalModificationListeners);
        for (ExternalModificationListener eml : cEmls) {
            eml.externalModificationOccurred();
        }
    }
}
