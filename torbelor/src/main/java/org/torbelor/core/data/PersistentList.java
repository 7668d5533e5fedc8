package org.torbelor.core.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.torbelor.core.data.database.PersistenceManager;
import org.torbelor.core.data.events.DatasourceChangeListener;
import org.torbelor.core.data.events.DatasourceOnChangeListener;
import org.torbelor.core.data.events.ExternalModificationListener;
import org.torbelor.core.exceptions.NotImplementedException;

/**
 * PersistentList is an implementation of @link java.util.List that allows to serialize a list of objects to a persistance storage centrally managed by the PersistenceManager. PersistentList also allows to retrieve data into a persistent list
 * from a persistant storage. All modifications made to a PersistentList will be written through to the underlying persistence layer immediately.
 * Randomly inserting elements into a persistence storage is generally not supported or even discouraged.
 * Methods not implemented will throw a @link NotImplementedException.
 *
 * @param <E> the class of objects that are stored in this PersistentList
 */
public class PersistentList<E> implements List<E>, DatasourceOnChangeListener,
        DatasourceChangeListener, ExternalModificationListener {

    /**
     * This variable allows to set the lifetime (IN MILLISECONDS) of cached data. If this variable is set to Long.MAX_VALUE (default),
     * the cache will not be invalidated unless - and this is the normal case - a modification is made to the list.
     * If this variable is set to any other value, entries in the cache will be invalidated according to their TS and a TTL of DEFAULT_CACHE_LIFETIME.
     */
    public static long DEFAULT_CACHE_LIFETIME = Long.MAX_VALUE;

    /**
     * The key of this list within an associated PersistentMap.
     */
    private Object respectKey = null;

    /**
     * Reference to the host of this list.
     */
    private Object host = null;

    /**
     * Identifies the list instance within its host.
     */
    private String id = null;

    /**
     * The class of objects stored in this list.
     */
    Class objectClass = null;

    /**
     * The class of the key, if any.
     */
    Class keyClass = null;

    /**
     * The class related to this list. This value is used for uniquely identifying a list and defaults to getClass() if no context class is given.
     */
    Class contextClass = null;

    /**
     * A context for recreating the object.
     */
    Object recoveryContext = null;

    /**
     * A reference to the PersistentMap that this PersistentList is part of. If no such association has been established, this field is null.
     */
    private PersistentMap map = null;

    /**
     * For performance reasons, this list tries to avoid calling the PersistenceManager where this is possible. However, this might result in a cache being
     * potentially out of sync, if cacheLifetime is set to Long.MAX_VALUE.
     */
    private long cacheLifetime = DEFAULT_CACHE_LIFETIME;

    /**
     * The cached size of this list.
     */
    private int size = -1;

    /**
     * The TimeStamp of the last time that size was loaded.
     */
    private long sizeTS = 0L;

    /**
     * The last requested iterator.
     */
    private Iterator<E> it = null;

    /**
     * The cached list for fetching entire lists at once. The iterator is derived from this list.
     */
    private List<E> list = null;

    /**
     * The TimeStamp of the last time that it was loaded.
     */
    private long itTS = 0L;

    /**
     * A global lock for synchronizing access to this list.
     */
    private Object lock = new Object();

    /**
     * External modification listeners.
     */
    private List<ExternalModificationListener> externalModificationListeners = new ArrayList<ExternalModificationListener>();

    /**
     * Creates a new PersistentList. Objects stored in this list must not be null. The key is not respected.
     *
     * @param id          (String) The unique identifier of the list.
     * @param objectClass (Class<?>) The class of objects stored in this list.
     */
    public PersistentList(String id, Class objectClass) {
        this(null, id, objectClass, null, null, null, null, null);
    }

    /**
     * Creates a new PersistentList associated with the host object. This constructor should be used if recreation of objects is likely.
     *
     * @param host            (Object) A reference to the host object of this list. The id combined with the host defines the managed persistent location.
     * @param id              (String) The unique identifier within the host object of this list.
     * @param objectClass     (Class<?>) The class of objects stored in this list.
     * @param recoveryContext (Object) A context for recreating stored objects.
     */
    public PersistentList(Object host, String id, Class objectClass,
                          Object recoveryContext) {
        this(host, id, objectClass, null, null, null, recoveryContext, null);
    }

    /**
     * For PersistentMap only: constructor for lists associated with a PersistentMap.
     *
     * @param host             (Object) A reference to the host object of this list. The id combined with the host defines the managed persistent location.
     * @param id               (String) The identifier of the associated map.
     * @param objectClass      (Class<?>) The class of objects stored in this list.
     * @param respectKey       (Object) The key of this list.
     * @param contextMap       (Class<?>) The actual class related to this list.
     * @param keyClass         (Class<?>) The class of the key.
     * @param recoveryContext  (Object) A context for recreating stored objects.
     * @param persistentMap    (PersistentMap) A reference to the PersistentMap that is associated with this list.
     */
    @SuppressWarnings("unchecked")
    public PersistentList(Object host, String id, Class objectClass,
                          Object respectKey, Class contextMap, Class keyClass,
                          Object recoveryContext, PersistentMap persistentMap) {
        this.host = host;
        this.id = id;
        this.objectClass = objectClass;
        this.keyClass = keyClass;
        this.respectKey = respectKey;
        // contextClass defaults to the runtime class for standalone lists. Map-owned lists receive
        // the map's class and the map's id, so they address the same storage location that
        // PersistentMap uses.
        this.contextClass = contextMap == null ? getClass() : contextMap;
        this.recoveryContext = recoveryContext;
        this.map = persistentMap;
        // Only standalone lists subscribe to PersistenceManager events. A list built by
        // PersistentMap passes a context class, and the owning map registers itself instead.
        if (persistentMap == null && contextMap == null) {
            PersistenceManager.getInstance().addDatasourceChangedListener(this);
            PersistenceManager.getInstance().addDatasourceOnChangeListener(this);
            PersistenceManager.getInstance().attachExternalModificationListener(
                    getListId(true), this);
        }

    }

    /**
     * Returns the instance lock used to synchronize access to this list.
     *
     * @return (Object) The lock.
     */
    public Object getLock() {
        return lock;
    }

    /**
     * @return (String) The id of this list.
     */
    public String getId() {
        return id;
    }

    /**
     * @return (Object) The host of this list.
     */
    public Object getHost() {
        return host;
    }

    /**
     * Sets a custom cache lifetime for this list.
     *
     * @param newCLT The new Cache Lifetime.
     */
    public void setCacheLifetime(long newCLT) {
        this.cacheLifetime = newCLT;
    }

    /**
     * Unsubscribes this list from receiving events from the persistence manager.
     */
    public void unsubscribe() {
        synchronized (lock) {
            PersistenceManager.getInstance().removeDatasourceChangedListener(this);
            PersistenceManager.getInstance().removeDatasourceOnChangeListener(this);
            PersistenceManager.getInstance().dettachExternalModificationListener(getListId(true), this);
        }
    }

    /**
     * Returns a unique identifier of this list composed of id and host.
     *
     * @return (String) id of this list.
     */
    public String getListId() {
        return getListId(false);
    }

    /**
     * Returns a unique identifier of this list composed of id and host.
     *
     * @param raw (boolean) Whether the raw id is requested.
     * @return (String) id of this list.
     */
    public String getListId(boolean raw) {
        // This uses getClass(), not contextClass, so the id used for listener registration is
        // based on PersistentList even for map-owned lists.
        return PersistenceManager.getInstance().getListId(getClass(), id, host, raw);
    }

    /**
     * Invalidates the local cache of this list. Values buffered will be reloaded from the persistence engine when required.
     */
    public void invalidateCache() {
        synchronized (lock) {
            // Zeroing both timestamps forces size() and iterator() to reload on their next call.
            // The stale size and list values are kept but ignored until then.
            sizeTS = 0L;
            itTS = 0L;
        }
    }

    /**
     * @see java.util.List#add(java.lang.Object)
     */
    @Override
    public boolean add(E e) {
        if (e == null)
            throw new NullPointerException();
        synchronized (lock) {
            // Location -1 appends. A null identifier means the store did not take the element, and
            // every local cache is then left unchanged.
            Object ident = PersistenceManager.getInstance()
                    .addToList(contextClass, id, objectClass, keyClass, e, respectKey, false, host, -1, false);
            if (ident == null)
                return false;
            // Map-owned lists keep their elements in the map's cache. The key's list is created
            // there on first add, so later size() and iterator() calls see the element without a
            // reload.
            if (map != null) {
                List<Object> list = (List<Object>) map.getList(respectKey);
                if (list == null) {
                    list = new ArrayList<Object>();
                    map.addList(respectKey, list);
                }
                list.add(e);
            }
            // This keeps the cached list in step with the store so iterator() does not have to
            // refetch after an append.
            if (this.list != null) {
                this.list.add(e);
            }
            // If size was never loaded, size() still reloads it, because sizeTS is 0. This
            // increment only matters for a loaded count.
            size++;
            return true;
        }
    }

    /**
     * Adds the specified element to the specified position in the list. This method writes directly through to the persistence engine,
     * i.e. add will only work on an arbitrary location in the list if the target datasource supports this feature (not recommended).
     *
     * @see java.util.List#add(int, java.lang.Object)
     */
    @Override
    public void add(int location, E e) {
        if (e == null)
            throw new NullPointerException();
        synchronized (lock) {
            // As in add(E), a rejected element leaves the caches unchanged. A map-owned list's
            // elements are read from the map again, as positions count across the map's keys.
            if (PersistenceManager.getInstance().addToList(contextClass, id, objectClass, keyClass, e, respectKey, false, host, location, true) == null)
                return;
            if (map != null)
                map.invalidateCaches();
            if (this.list != null) {
                this.list.add(location, e);
            }
            size++;
        }
    }

    /**
     * @see java.util.List#addAll(java.util.Collection)
     */
    @Override
    public boolean addAll(Collection<? extends E> c) {
        // Adding stops at the first rejected element. Elements added before it stay stored, so
        // false can mean a partial add.
        for (E item : c) {
            if (!add(item))
                return false;
        }
        return true;
    }

    /**
     * This feature is not supported.
     *
     * @see java.util.List#addAll(int, java.util.Collection)
     */
    @Override
    public boolean addAll(int location, Collection<? extends E> c) {
        throw new NotImplementedException();
    }

    /**
     * Removes all elements from the list.
     *
     * @see java.util.List#clear()
     */
    @Override
    public void clear() {
        synchronized (lock) {
            // With no object and location -1, the call removes every item of this list.
            PersistenceManager.getInstance()
                    .removeListItems(contextClass, id, objectClass, keyClass, respectKey, false, host, null, null, null, false, -1);
            if (map != null) {
                List<Object> list = (List<Object>) map.getList(respectKey);
                if (list != null) {
                    list.clear();
                }
            }
            // refresh caches of size
            size = 0;
            // The size is known to be 0, so it is cached with a fresh timestamp and no count query
            // is needed. The cached list is dropped so the next iterator() refetches.
            sizeTS = System.currentTimeMillis();
            itTS = 0L;
            list = null;
        }
    }

    /**
     * Checks if the list contains a specified object.
     *
     * @param object the object to look for
     * @return true if the datasource holds at least one matching item
     */
    @Override
    public boolean contains(Object object) {
        synchronized (lock) {
            // This always queries the store and bypasses the local cache. Matching the object is
            // left to the store.
            return PersistenceManager.getInstance()
                    .countListItems(contextClass, id, objectClass, keyClass, respectKey, false, host, object) > 0;
        }
    }

    /**
     * This feature is not supported.
     *
     * @see java.util.List#containsAll(java.util.Collection)
     */
    @Override
    public boolean containsAll(Collection<?> c) {
        throw new NotImplementedException();
    }

    /**
     * Returns the element at the specified position in the list. This operation is not recommended. Use @link iterator instead.
     * It walks the iterator up to the given position, so it is slow for larger data sets.
     *
     * @param idx the index of the element to be returned.
     * @return the element at the specified position, or null if there is none.
     */
    @Override
    public E get(int idx) {
        // Indexes start at 0. A negative or past-the-end index returns null instead of throwing,
        // and each call walks up to idx elements.
        int i = 0;
        Iterator<E> it = iterator();
        while (it.hasNext()) {
            if (i == idx) {
                return it.next();
            }
            it.next();
            i++;
        }
        return null;
    }

    /**
     * Returns the index of the given object in this list. If the object is not found, -1 is returned. This operation is NOT recommended.
     * It will iterate over all objects in the list, comparing them with @link equals, until the specified object is found.
     *
     * @see java.util.List#indexOf(java.lang.Object)
     */
    @Override
    public int indexOf(Object object) {
        int i = 0;
        Iterator<E> it = iterator();
        while (it.hasNext()) {
            Object co = it.next(); // current object
            // object must not be null, otherwise equals throws NullPointerException.
            if (object.equals(co)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * @see java.util.List#isEmpty()
     */
    @Override
    public boolean isEmpty() {
        if (size() < 1)
            return true;
        return false;
    }

    /**
     * Returns an iterator of all object in this list.
     *
     * @return (Iterator) The iterator.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Iterator<E> iterator() {

        synchronized (lock) {
            if (map == null) {
                // The list is reloaded when no load has happened yet, after invalidateCache()
                // (itTS 0), or once its age exceeds cacheLifetime. With Long.MAX_VALUE the age
                // check never fires. Example: lifetime 5000 and a load at t=1000 give a reload at
                // t=6001, since 5001 > 5000.
                if (it == null || itTS < 1L
                        || System.currentTimeMillis() - itTS > cacheLifetime) {

                    // This replaces the cached list that add and remove also update. The field it
                    // only records that a load happened.
                    list = (List<E>) PersistenceManager.getInstance()
                            .getEntireList(contextClass, id, objectClass,
                                    keyClass, false, false, recoveryContext,
                                    host, respectKey, false);

                    it = list.iterator();
                    itTS = System.currentTimeMillis();
                    return it;
                }
                // Every call returns a new iterator over the cached list, so callers do not share
                // a cursor.
                return list.iterator();
            }

            // Map-owned lists read from the map's cache, which getList fills through
            // checkLargeLoad. A key without an entry yields an empty iterator.
            List<E> list = (List<E>) map.getList(respectKey);
            if (list == null) {
                list = new ArrayList<E>();
            }
            return list.iterator();
        }
    }

    /**
     * This feature is currently not implemented.
     *
     * @see java.util.List#lastIndexOf(java.lang.Object)
     */
    @Override
    public int lastIndexOf(Object object) {
        throw new NotImplementedException();
    }

    /**
     * This feature is currently not implemented. Bidirectional iteration is not fully supported.
     *
     * @see java.util.List#listIterator()
     */
    @Override
    public ListIterator<E> listIterator() {
        throw new NotImplementedException();
    }

    /**
     * This feature is currently not implemented. Bidirectional iteration is not fully supported.
     *
     * @param location (int) The location to get a ListIterator from.
     * @see java.util.List#listIterator(int)
     */
    @Override
    public ListIterator<E> listIterator(int location) {
        throw new NotImplementedException();
    }

    /**
     * Removes a given object from the datasource and invalidates the local caches.
     * <p/>
     * This operation should be avoided in the case of many identical objects stored.
     * Use remove(index) instead.
     *
     * @param object (T) The object to remove.
     * @return boolean always true
     * @see java.util.List#remove(java.lang.Object)
     */
    @Override
    public boolean remove(Object object) {
        synchronized (lock) {
            // The store does not report how many items matched. Both caches are therefore
            // invalidated rather than adjusted.
            PersistenceManager.getInstance()
                    .removeListItems(contextClass, id, objectClass, keyClass, respectKey, false, host, object, null, null, false, -1);
            sizeTS = 0L;
            itTS = 0L;
            list = null;
            if (map != null) {
                List<Object> list = (List<Object>) map.getList(respectKey);
                if (list != null) {
                    // List.remove(Object) drops only the first equal element from the map's cached
                    // list.
                    list.remove(object);
                }
            }
        }
        return true;
    }

    /**
     * Removes the element at the specified position from the datasource. Always returns null.
     *
     * @see java.util.List#remove(int)
     */
    @Override
    public E remove(int location) {
        synchronized (lock) {
            // The removed element is not returned by the store, which is why this method returns
            // null.
            PersistenceManager.getInstance().removeListItems(contextClass, id, objectClass, keyClass,
                    respectKey, false, host, null, null, null, false, location);
            sizeTS = 0L;
            itTS = 0L;
            list = null;
            if (map != null)
                map.invalidateCaches();
        }
        return null;
    }

    /**
     * This feature is currently not implemented.
     *
     * @see java.util.List#removeAll(java.util.Collection)
     */
    @Override
    public boolean removeAll(Collection<?> c) {
        throw new NotImplementedException();
    }

    /**
     * This feature is currently not implemented.
     *
     * @see java.util.List#retainAll(java.util.Collection)
     */
    @Override
    public boolean retainAll(Collection<?> c) {
        throw new NotImplementedException();
    }

    /**
     * Replaces the element at the specified position in this list with the specified element. This operation is not recommended, since the behaviour of the called persistence engine may be unpredictable.
     *
     * @see java.util.List#set(int, java.lang.Object)
     */
    @Override
    public E set(int location, E e) {
        if (e == null)
            throw new NullPointerException();
        synchronized (lock) {
            // The replaced element is read first, from the cached list or the store.
            E old = get(location);
            if (PersistenceManager.getInstance()
                    .addToList(contextClass, id, objectClass, keyClass, e, respectKey, false, host, location, false) == null)
                return null;
            if (map != null)
                map.invalidateCaches();
            if (this.list != null) {
                this.list.set(location, e);
            }
            return old;
        }
    }

    /**
     * Returns the current size of the list.
     *
     * @see java.util.List#size()
     */
    @Override
    public int size() {
        synchronized (lock) {
            if (map == null) {
                // Size is reloaded when never loaded, after invalidation, or once it has aged past
                // cacheLifetime. The age counts from the last load.
                if (sizeTS == 0L
                        || size < 0
                        || System.currentTimeMillis() - sizeTS > cacheLifetime) {
                    size = PersistenceManager.getInstance().countListItems(
                            contextClass, id, objectClass, keyClass, respectKey,
                            false, host, null);
                    sizeTS = System.currentTimeMillis();
                }
                return size;
            }
            // Map-owned lists take their size from the map's cached list, and a missing key counts
            // as empty.
            List<Object> list = (List<Object>) map.getList(respectKey);
            if (list == null)
                return 0;
            return list.size();
        }
    }

    /**
     * This feature is currently not implemented.
     *
     * @see java.util.List#subList(int, int)
     */
    @Override
    public List<E> subList(int start, int end) {
        throw new NotImplementedException();
    }

    /**
     * Returns an Object array representation of this list.
     *
     * @see java.util.List#toArray()
     */
    @Override
    public Object[] toArray() {
        // The array length comes from size(), so this relies on size() matching the number of
        // elements the iterator yields.
        Iterator<?> it = iterator();
        Object[] rt = new Object[size()];
        int i = 0;
        while (it.hasNext()) {
            rt[i++] = it.next();
        }
        return rt;
    }

    /**
     * This feature is currently not implemented.
     *
     * @see java.util.List#toArray(T[])
     */
    @Override
    public <T> T[] toArray(T[] array) {
        throw new NotImplementedException();
    }

    /**
     * @see org.torbelor.core.data.events.DatasourceOnChangeListener#DatasourceOnChange()
     */
    @Override
    public void DatasourceOnChange() {
        // This event is only forwarded to the host and leaves this list's caches untouched.
        if (host instanceof DatasourceOnChangeListener) {
            ((DatasourceOnChangeListener) host).DatasourceOnChange();
        }
    }

    /**
     * @see org.torbelor.core.data.events.DatasourceChangeListener#DatasourceChanged
     */
    @Override
    public void DatasourceChanged(boolean cascade) {
        // A non-cascading change invalidates this list's caches. A cascading one is only passed on
        // to the host, and the caches stay as they are.
        if (!cascade) {
            invalidateCache();
        } else {
            if (host instanceof DatasourceChangeListener) {
                ((DatasourceChangeListener) host).DatasourceChanged(cascade);
            }
        }
    }

    public boolean addExternalModificationListener(ExternalModificationListener eml) {
        synchronized (lock) {
            // Null and duplicate listeners are rejected, so each listener is notified at most once
            // per event.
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
        // The caches are invalidated before anyone is notified, so the host and listeners that
        // read the list get reloaded data.
        invalidateCache();
        if (host != null && host instanceof ExternalModificationListener) {
            ((ExternalModificationListener) host).externalModificationOccurred();
        }
        // Iterating over a copy lets a listener add or remove listeners during notification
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
