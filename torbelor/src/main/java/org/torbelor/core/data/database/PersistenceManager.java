/*
 * Maps plain Java objects and keyed lists onto SQL tables over a single JDBC connection, and
 * manages the saved connection settings, the listeners and a change feed shared between shop
 * processes. Callers connect through open or forceOpen, which run realOpen. After that, persist
 * and upsert write objects field by field, while recover, recoverSingleObject and recoverRow
 * rebuild them; tables are created or altered on first use by prepareTable, prepareListTable and
 * checkTableAlternation. The list methods keep one table per list, and each row points at a stored
 * object by class name and id. Nearly every database step holds the fair main lock and ends in a
 * commit or rollback, because autocommit is switched off after connecting. The object, table and
 * query caches are cleared when the data source changes, and a background thread polls a
 * modifications list so that changes made by other shop instances reach the attached listeners.
 */
package org.torbelor.core.data.database;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.management.ObjectName;

import org.torbelor.core.PreferenceStorage;
import org.torbelor.core.SalesPoint;
import org.torbelor.core.Shop;
import org.torbelor.core.data.PersistentList;
import org.torbelor.core.data.events.DatabaseConnectionListener;
import org.torbelor.core.data.events.DatasourceChangeListener;
import org.torbelor.core.data.events.DatasourceOnChangeListener;
import org.torbelor.core.data.events.ExternalModificationListener;
import org.torbelor.core.data.events.PersistenceStateListener;
import org.torbelor.core.data.events.PersistenceStateListener.ConnectionState;
import org.torbelor.core.data.events.PersistenceStateListener.OperationalState;
import org.torbelor.core.data.management.Persistence;
import org.torbelor.core.users.User;
import org.torbelor.desktop.DatabaseConnectionForm;
import org.torbelor.desktop.formsheets.MessageForm;
import org.torbelor.desktop.formsheets.MessageForm.MessageFormIcon;
import org.torbelor.desktop.formsheets.MessageForm.MessageFormResult;
import org.torbelor.desktop.formsheets.MessageForm.MessageFormType;
import org.torbelor.desktop.interop.WindowsExtensions;

/**
 * The Persistence Manager class.
 * Retrieve the shared instance by calling {@link #getInstance()}.
 * Use {@link #forceOpen()} to connect to the database and {@link #close()} to 
 * disconnect.
 */
public class PersistenceManager implements PropertyChangeListener
{
    /**
     * The modification trigger worker thread runs every X milliseconds to check if modifications where made to any
     * lists (tables) of the database.
     */
    public static long MODIFICATION_TRIGGER_WORKER_INTERVAL = 5000;
    /**
     * Number of worker intervals a stored modification entry is kept before it is removed.
     * Values below 1 are treated as 1.
     */
    public static int MODIFICATION_TRIGGER_WORKER_ENTRY_REMOVE_MULTIPLIER = 5;

    /**
     * Set this property before the first Persistence Manager instance is created.
     */
    public static String MODIFICATION_TRIGGER_WORKER_THREAD_NAME = "PM: Modification Trigger Worker";

    /**
     * the shared instance of this class
     */
    private static PersistenceManager _instance = new PersistenceManager();
    /**
     * return the singleton instance of this class.
     * @return the persistence manager instance
     */
    public static PersistenceManager getInstance() { return _instance; }
    
    /**
     * Row type of the list that the worker thread polls. The worker tells seen entries from new
     * ones by comparing ids, so it relies on later entries receiving larger ids than earlier ones.
     */
    private static class ModificationEntry
    {
        @PersistenceProperty(isUnique=true,autoAssign=true)
        public long id = 0;
        public java.sql.Timestamp created = null;
        /**
         * Holds the encoded list table name that markTableAsDirty received from getListId; reset
         * entries leave it empty.
         */
        public String affectedTable = null;
        /**
         * Holds the id of the ShopInstance that wrote the entry. The worker skips entries carrying
         * its own shop id, so a process is not told about its own changes; reset entries use 0.
         */
        public long shop = 0;
        /**
         * Holds one of the two constants below. The worker reacts to resets before its id filter
         * and reports only table modifications to listeners.
         */
        public short type = 0;
        public static final short MODIFICATION_IN_TABLE = 1;
        public static final short MODIFICATION_RESET = 2;
        /**
         * The no-argument constructor lets respawn create entries through newInstance when the
         * list is read back.
         */
        public ModificationEntry() {}
    }
    
    /**
     * Background thread that runs one pass per interval until stopMTW is called. Each pass applies
     * any newer reset entry, collects the tables changed by other shops since lastId, deletes
     * entries that every recent pass has already handled, advances lastId and calls the listeners
     * attached to the changed tables. It also registers itself for data source changes, so that it
     * re-reads the highest id whenever the database behind it changes.
     */
    private class ModificationTriggerWorker extends Thread implements DatasourceChangeListener
    {
        /**
         * Persistent list over the modifications table. markTableAsDirty and
         * triggerModificationTableReset append to it, and the worker iterates and prunes it.
         */
        private PersistentList<ModificationEntry> modifications = null;
        /**
         * Ring of high-water ids from earlier passes, with one slot per age multiplier. Each pass
         * removes the head as the delete limit and appends the lastId it started from. With the
         * default of 5, an id recorded at pass n becomes the delete limit at pass n+5, which is
         * about 25 s later at the default interval.
         */
        private List<Long> lastIds = new LinkedList<Long>();
        /**
         * Highest entry id already handled; the run loop skips entries at or below it.
         */
        private long lastId = 0;
        /**
         * Guards lastId and lastIds between the run loop and grabLastid, which DatasourceChanged
         * calls on whichever thread fires the change.
         */
        private Object lock = new Object();
        public PersistentList<ModificationEntry> getModifications() { return modifications; } 
        public ModificationTriggerWorker()
        {
            super(MODIFICATION_TRIGGER_WORKER_THREAD_NAME);
            this.modifications = new PersistentList<ModificationEntry>(this, null, ModificationEntry.class, null);
            this.modifications.unsubscribe();
            this.modifications.setCacheLifetime(0);
            this.modifications.invalidateCache();
            // The highest stored id is read before the thread starts, so the first pass reports
            // only entries written after startup rather than the whole backlog.
            grabLastid();
            addDatasourceChangedListener(this);
            this.start();
        }
        /**
         * The value is floored at 1 so that lastIds always has at least one slot; run calls
         * lastIds.get(0) and would fail on an empty ring.
         */
        private int getAgeMultiplier()
        {
            if ( MODIFICATION_TRIGGER_WORKER_ENTRY_REMOVE_MULTIPLIER < 1 ) 
                return 1;
            return MODIFICATION_TRIGGER_WORKER_ENTRY_REMOVE_MULTIPLIER;
        }
        /**
         * Sets lastId to the largest id stored now, or 0 when the table is empty, and refills the
         * ring with zeros. A zero head means nothing is deleted until real ids have moved through
         * all the slots.
         */
        private void grabLastid()
        {
            synchronized (lock) 
            {
                lastIds.clear();
                lastId=0;
                for (Iterator<ModificationEntry> it = modifications.iterator(); it.hasNext();) 
                {
                    ModificationEntry me = it.next();
                    if ( me.id > lastId )
                        lastId = me.id;
                }
                for (int i = 0; i < getAgeMultiplier();i++) lastIds.add(new Long(0));
            }
        }
        /**
         * Each pass runs under lock, and any Throwable inside a pass is logged at FINER and
         * swallowed, so one failing pass does not end the thread. Only the stop flag ends the
         * loop, and it is checked once per pass, after the sleep.
         */
        public void run()
        {
            // Creation time of the last reset applied. A reset entry stays in the table for
            // several passes, but it triggers only while it is newer than this value, so it clears
            // the caches once. Because the value starts as null, the first pass applies the reset
            // entries still in the table.
            Timestamp lastReset = null;
            while (!stopModificationTriggerWorker)
            {
                Set<String> modifiedTables = new HashSet<String>();
                synchronized (lock) 
                {
                    try
                    {
                        modifiedTables.clear();
                        long nextLastid=lastId;
                        long localShopId=0;
                        // Without a registered shop the local id is 0, which matches only entries
                        // written with shop 0, such as resets.
                        if ( localShopInstance != null ) localShopId = localShopInstance.id;
                        Iterator<ModificationEntry> it = null;
                        try
                        {
                            it = modifications.iterator();
                        }
                        catch (Exception e)
                        {
                            // When the list cannot be read, for example while no connection is
                            // open, the pass is abandoned. The sleep happens here because continue
                            // bypasses the sleep at the end of the loop; the lock stays held
                            // during it, so grabLastid waits.
                            try
                            {
                                sleep(MODIFICATION_TRIGGER_WORKER_INTERVAL);
                            }
                            catch (InterruptedException ie) { }
                            continue;
                        }
                        while (it.hasNext())
                        {
                            ModificationEntry me = it.next();
                            if ( me == null ) continue;
                            // A reset entry, written after clearDatabase has dropped all tables,
                            // marks everything up to its id as handled and zeroes the deletion
                            // ring. It also drops the object and table caches, whose contents
                            // belong to tables that no longer exist.
                            if ( me.type == ModificationEntry.MODIFICATION_RESET && ( lastReset == null || lastReset.before(me.created) ) )
                            {
                                nextLastid = me.id;
                                lastId = nextLastid;
                                for (int i = 0; i < lastIds.size();i++) lastIds.set(i, new Long(0));
                                // Cleared under the main lock, and before lastReset is set, so a
                                // deadlock fallback here lets the next pass apply the reset again.
                                aquireMainLock();
                                try
                                {
                                    tableCache.clear();
                                    cache.clear();
                                }
                                finally
                                {
                                    releaseMainLock();
                                }
                                lastReset = me.created;
                            }     
                            // This test comes after the reset check, so a reset can apply even
                            // when its id is already below lastId.
                            if ( me.id <= lastId ) continue;
                            // nextLastid grows with every new id, including ids of the local
                            // shop's own entries and of reset entries, so none of them is looked
                            // at again.
                            if ( me.id > nextLastid ) nextLastid = me.id;
                            // These filters keep only table modifications written by other shops;
                            // everything filtered out still advanced nextLastid above.
                            if ( me.shop == localShopId ) continue;
                            if ( cnEncoder == null ) continue;
                            if ( me.type != ModificationEntry.MODIFICATION_IN_TABLE ) continue;
                            String tname = me.affectedTable;
                            modifiedTables.add(tname);
                            logger.log(Level.INFO,"table modification detected on "+tname);
                        }
                        // delete old mod entries
                        long delId = lastIds.get(0);
                        // Removes the oldest high-water id. A limit above zero deletes every entry
                        // whose id is at or below it; all of those were already below lastId
                        // several passes ago. Example: with lastId 10 at startup and five slots,
                        // the first five passes pop zeros, and the sixth deletes ids up to 10.
                        lastIds.remove(0);
                        if ( delId > 0 )
                        {
                            synchronized (modifications.getLock()) 
                            {
                                // The call passes the condition "a_item<=?" with delId and
                                // removeItem true, so both the list rows and the stored entry
                                // objects are removed. It also holds the list's own lock, so the
                                // deletion does not interleave with list operations guarded by
                                // that lock.
                                removeListItems(modifications.getClass(), modifications.getId(), ModificationEntry.class, null, null, false, modifications.getHost(), null, "a_item<=?", new Long(delId), true, -1);
                            }
                        }
                        // The ring receives the lastId this pass started from, not the new
                        // high-water mark, so entries seen for the first time in this pass are not
                        // deleted too early.
                        lastIds.add(new Long(lastId));
                        lastId = nextLastid;

                        // react on events
                        if ( modifiedTables.size() > 0 )
                        {
                            // Listener keys are raw table ids, while entries hold encoded names,
                            // so each key is converted with encodeRaw before matching. The
                            // listeners run on this worker thread while both lock and cncLock are
                            // held.
                            synchronized (cncLock) 
                            {
                                Map<String,List<ExternalModificationListener>> nativeEMLs = new HashMap<String,List<ExternalModificationListener>>();
                                for (String tname : externalModificationListeners.keySet()) 
                                {
                                    nativeEMLs.put(cnEncoder.encodeRaw(tname), externalModificationListeners.get(tname));
                                }

                                for (String tname : modifiedTables) 
                                {
                                    if ( !nativeEMLs.containsKey(tname) ) continue;
                                    List<ExternalModificationListener> listeners = nativeEMLs.get(tname);
                                    for (ExternalModificationListener eml : listeners) 
                                    {
                                        eml.externalModificationOccurred();
                                    }
                                }
                            }
                        }

                    }
                    catch (Throwable e)
                    {
                        // FINER records do not reach the console handler, which the constructor
                        // sets to WARNING, so failures are visible only to other handlers of this
                        // logger.
                        logger.log(Level.FINER, "Error in ModificationTrigger loop",e);
                    }
                }
                try
                {
                    // The sleep runs outside lock, so grabLastid can proceed between passes.
                    sleep(MODIFICATION_TRIGGER_WORKER_INTERVAL);
                }
                catch (InterruptedException e) { }
            }
        }
        // re-read the last id after a datasource change
        public void DatasourceChanged(boolean pumpUp) 
        {
            // fireDSChanged calls this twice, with pumpUp false and then true, and both calls
            // simply re-read. Because the ring is refilled with zeros, nothing is deleted for the
            // next multiplier passes.
            grabLastid();
        }
        
    }
    
    /**
     * Records one user logged on at one sales point, stamped with the time it was constructed;
     * logonUser keeps at most one record per sales point.
     */
    public static class LogonInformation
    {
        User user = null;
        SalesPoint salesPoint = null;
        Timestamp logonTime = null;
        public LogonInformation(User user, SalesPoint sp)
        {
            this.user = user;
            this.salesPoint = sp;
            this.logonTime = new Timestamp(new Date().getTime());
        }
        public User getUser() { return user; }
        public SalesPoint getSalesPoint() { return salesPoint; }
        public Timestamp getLogonTime() { return logonTime; }
    }
    /**
     * The constructor gives this logger its own console handler and turns off parent handlers.
     * Driver log output is also routed here unless setLogStream replaces it.
     */
    public final Logger logger = Logger.getLogger(this.getClass().getName());
	/**
	 * When false, listeners receive no latency, connection or operation events. The last
	 * connection and operation states are still recorded, so refireCSChanged and
	 * addPersistenceStateListener can deliver them later.
	 */
	private boolean broadcastStateChanged = true; 
    /**
     * a reference to the currently selected database connection class. null means
     * no connection is available. Use getDatabaseConnection() to get the field data 
     */
    private DatabaseConnection dbConnection = null;
    /**
     * List containing all defined connection templates from which you can create
     * a new connection
     */
    private List<DatabaseConnectionTemplate> connectionTemplates = new ArrayList<DatabaseConnectionTemplate>();
    /**
     * list of connections. saved to preferences.
     */
    private List<DatabaseConnection> connections = new ArrayList<DatabaseConnection>();
    /**
     * The add methods for these lists reject null and duplicates by equals. Notification iterates
     * over a copy, except for connectionsListener, which fireDBCUpdate iterates directly.
     */
    private List<DatabaseConnectionListener> connectionsListener = new ArrayList<DatabaseConnectionListener>();
    private final List<DatasourceChangeListener> dsChangedListener = new ArrayList<DatasourceChangeListener>();
    private final List<DatasourceOnChangeListener> dsOnChangeListener = new ArrayList<DatasourceOnChangeListener>();
    private final List<PersistenceStateListener> psListener = new ArrayList<PersistenceStateListener>();
    /**
     * Running average of the last ten statement durations, fed by every timed query and pushed to
     * state listeners on each sample.
     */
    private MovingAverage ma = new MovingAverage();
    /**
     * These last states are replayed to each newly added PersistenceStateListener.
     */
    private ConnectionState lastConnectionState = ConnectionState.NO_CONNECTION_SET;
    private OperationalState lastOperation = OperationalState.IDLE;
    private Object lastOperationalObject = null;	
	
	/**
	 * Is the database connection open (not necessary logged in)
	 * @return whether a connection is open
	 */
	public boolean isOpen()
	{
	    // Open means only that a Connection is held. The field is set after realOpen succeeds and
	    // cleared by close, and it says nothing about a logged-on user.
	    if ( connection != null ) return true;
	    return false;
	}
	
    /**
     * Does nothing when no connection is open. Otherwise it deletes this shop's row, commits and
     * closes the connection, calls the connection object's onClose hook in any case, clears state
     * and notifies listeners. A failing commit or close is rethrown, and the state reset after the
     * finally block is then skipped.
     */
    public void close()
    {
        if ( !isOpen() ) return;
        if ( localShopInstance != null )
        {
            // The row is deleted and the id zeroed, so the next persist inserts a new row with a
            // fresh key; markTableAsDirty also writes nothing while the id is below 1.
            this.unpersist(localShopInstance.getClass(), localShopInstance.id);
            localShopInstance.resetId();
        }
        try
        {
            // Ends the transaction still open, which Derby would not close with.
            this.connection.commit();
            this.connection.close();
        }
        catch (SQLException e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            this.dbConnection.onClose();
        }
        // Clearing ignoreOpen lets the next open() connect again, and the caches are cleared
        // because the next connection may reach a different database.
        this.connection = null;
        ignoreOpen = false;
        ma.reset();
        fireCSChanged(ConnectionState.DISCONNECTED);
        cache.clear();
        tableCache.clear();
        fireDBCUpdate();
    }

    /**
     * The one JDBC connection, with autocommit off, so every method that touches it must commit or
     * roll back itself.
     */
    private Connection connection = null;
    /**
     * A fair lock, so threads waiting for it get it in arrival order. It is reentrant because
     * persist, upsert and the list methods nest calls that each take it.
     */
    private Lock lock = new ReentrantLock(true);
    /**
     * Milliseconds that aquireMainLock waits per attempt before it warns and retries.
     */
    public static long lockTimeout = 3000;
    /**
     * Serializes the datasource change notifications, so two changes do not interleave their
     * listener calls.
     */
    private Object changeLock = new Object();
    /**
     * Guards this shop's row handling in registerShop, unregisterShop and open, and the listener
     * dispatch in the worker.
     */
    private Object cncLock = new Object();
    /**
     * Holds the statement most recently created; each getStatement or getSimpleStatement call
     * replaces it.
     */
    private Statement _statement = null;
    private PrintWriter dmLog = null;
    /**
     * Recovered and persisted objects keyed by getCacheKey. recoverRow returns the cached instance
     * for a key and refills it, so all callers share one object per row.
     */
    private Map<String,Object> cache = new HashMap<String,Object>();
    /**
     * Whole-table snapshots keyed by encoded table name. recoverSingleObject fills them when
     * useCache is set, and getEntireList and getLargeList clear them around each load.
     */
    private Map<String,CachedResultSet> qCache = new HashMap<String,CachedResultSet>();
    /**
     * Names of tables already created or checked on this connection; prepareTable and
     * prepareListTable skip the schema work for them.
     */
    private Set<String> tableCache = new HashSet<String>();
    /**
     * Decides whether getEntireList recovers items from per-table snapshots or with one query per
     * item.
     */
    private boolean performanceMode = true;
    private ClassNameEncoder cnEncoder = DefaultClassNameEncoder.getInstance();
    private ClassFieldMapper cfMapper = new DefaultClassFieldMapper();
    /**
     * Read from the connection in realOpen. When true, tables get the connection's autoincrement
     * text and inserts read back generated keys; when false, upsert computes ids as select max
     * plus one.
     */
    private boolean dbGeneratedKeys = true;
    /**
     * Set after each open attempt, whether or not it connected; forceOpen, close and
     * setDatabaseConnection clear it.
     */
    private boolean ignoreOpen = false;
    /**
     * This process's row in the shop instances table. Its id tags the modification entries this
     * process writes.
     */
    private ShopInstance localShopInstance = null;
    /**
     * Listeners keyed by raw table id, as passed to attachExternalModificationListener; the worker
     * encodes the keys before comparing them with entries.
     */
    private Map<String,List<ExternalModificationListener>> externalModificationListeners = new HashMap<String,List<ExternalModificationListener>>();
    private List<LogonInformation> logonInformations = new LinkedList<LogonInformation>();
    /**
     * Created last in the constructor, because the worker's own constructor reads the
     * modifications list through this manager.
     */
    private ModificationTriggerWorker modificationTriggerWorker = null;
    
    /**
     * private object for change synchronisation
     * @return the change lock object
     */
    private Object getChangeLock()
    {
        return this.changeLock;
    }
    public boolean addDatasourceOnChangeListener(DatasourceOnChangeListener docl)
    {
        if ( docl == null ) return false;
        if ( this.dsOnChangeListener.contains(docl) ) return false;
        this.dsOnChangeListener.add(docl);
        return true;
    }
    public void removeDatasourceOnChangeListener(DatasourceOnChangeListener docl)
    {
        if ( docl == null ) return;
        this.dsOnChangeListener.remove(docl);
    }
    public boolean addDatasourceChangedListener(DatasourceChangeListener dscl)
    {
        if ( dscl == null ) return false;
        if ( this.dsChangedListener.contains(dscl) ) return false;
        this.dsChangedListener.add(dscl);
        return true;
    }
    public void removeDatasourceChangedListener(DatasourceChangeListener dscl)
    {
        if ( dscl == null ) return;
        this.dsChangedListener.remove(dscl);
    }
    /**
     * After registering, the new listener immediately receives the last connection state, the
     * current latency and the last operation, even while broadcasting is off, so it starts in
     * sync.
     */
    public boolean addPersistenceStateListener(PersistenceStateListener psl)
    {
        if ( psl == null ) return false;
        if ( this.psListener.contains(psl) ) return false;
        this.psListener.add(psl);
        psl.connectionStateChanged(this.lastConnectionState, this.dbConnection);
        psl.latencyChanged(this.ma.getLatency());
        psl.operationalStateChanged(this.lastOperation, this.lastOperationalObject);
        return true;
    }
    public void removePersistenceStateListener(PersistenceStateListener psl)
    {
        if ( psl == null ) return;
        this.psListener.remove(psl);
    }
    /**
     * Called by clearDatabase and setDatabaseConnection before the data source changes. A copy is
     * iterated, so a listener may unregister during its callback.
     */
    private void fireOnDSChange()
    {
        synchronized(this.getChangeLock())
        {
            List<DatasourceOnChangeListener> listeners = new ArrayList<DatasourceOnChangeListener>(this.dsOnChangeListener);
            for (DatasourceOnChangeListener docl : listeners) 
            {
                docl.DatasourceOnChange();
            }
        }
    }
	public void setBroadcastStateChanged(boolean val)
	{
		this.broadcastStateChanged = val;
	}
    /**
     * The caches are cleared before any listener runs, so listeners that reload in their callback
     * read from the database. Every listener gets false (pump down) before any gets true (pump
     * up), so all of them can drop their state before any rebuilds.
     */
    private void fireDSChanged()
    {
        cache.clear();
        tableCache.clear();
        synchronized(this.getChangeLock())
        {
            List<DatasourceChangeListener> listeners = new ArrayList<DatasourceChangeListener>(this.dsChangedListener);
            for (DatasourceChangeListener dscl : listeners) 
            {
                dscl.DatasourceChanged(false); // pump down
            }
            for (DatasourceChangeListener dscl : listeners) 
            {
                dscl.DatasourceChanged(true); // pump up
            }
        }
    }
    /**
     * Unlike the other fire methods, nothing is recorded here; addPersistenceStateListener reads
     * the latency from ma instead.
     */
    private void fireLatencyChanged(float latency)
    {
		if(!this.broadcastStateChanged) return;
        List<PersistenceStateListener> psls = new ArrayList<PersistenceStateListener>(this.psListener);
        for (PersistenceStateListener psl : psls) 
        {
            psl.latencyChanged(latency);
        }
    }
	/**
	 * Useful after setBroadcastStateChanged(true), because fireCSChanged still recorded the state
	 * changes it did not send.
	 */
	public void refireCSChanged()
	{
		this.fireCSChanged(this.lastConnectionState);
	}
    /**
     * The state is recorded before the broadcast check, so refireCSChanged can deliver a state
     * that was suppressed.
     */
    private void fireCSChanged(ConnectionState state)
    {
        this.lastConnectionState = state;
        List<PersistenceStateListener> psls = new ArrayList<PersistenceStateListener>(this.psListener);
    	if(!this.broadcastStateChanged) return;
        for (PersistenceStateListener psl : psls) 
        {
            psl.connectionStateChanged(state, this.dbConnection);
        }
    }
    /**
     * The state and object are recorded before the broadcast check, so persist,
     * checkTableAlternation and addPersistenceStateListener can read or restore them.
     */
    private void fireOPSChanged(OperationalState op, Object o)
    {
        this.lastOperation = op;
        this.lastOperationalObject = o;
    	if(!this.broadcastStateChanged) return;
        List<PersistenceStateListener> psls = new ArrayList<PersistenceStateListener>(this.psListener);
        for (PersistenceStateListener psl : psls) 
        {
            psl.operationalStateChanged(op, o);
        }
    }
    /**
     * Changes only ConsoleHandlers. The logger level itself stays ALL, so other handlers still
     * receive every record.
     */
    public void setConsoleLogLevel(Level level)
    {
        for (Handler h : this.logger.getHandlers()) 
        {
            if ( h instanceof ConsoleHandler )
                h.setLevel(level);
        }
    }
	/**
	 * Sets up logging, the management bean, the connection templates and the stored connections
	 * and starts the modification trigger worker.
	 */
	public PersistenceManager()
	{
        // _instance is null until this constructor returns, because the static field is
        // initialised by calling it. Assigning it first lets getInstance reach this object during
        // construction, for example from MovingAverage or from the worker's list. A later
        // construction replaces the shared instance.
        PersistenceManager._instance = this;
        // basic logger
        ConsoleHandler ch = new ConsoleHandler();
        ch.setFormatter(new SimpleFormatter());
        // Without parent handlers, each record is printed once by this handler and not a second
        // time by any console handler above it.
        this.logger.setUseParentHandlers(false);
        this.logger.addHandler(ch);

        // The logger passes every level, so each handler's own level does the filtering.
        this.logger.setLevel(Level.ALL);
        // log to this class logger
        this.dmLog = new PrintWriter(new OutputStream()
        {
            public void write(byte[] b, int off, int len) 
            {
                String msg = new String(b, off, len);
                
                if ( msg.contains("java.sql.SQLException") ) return;
                
                if ( msg.endsWith("\r\n") )
                {
                    msg = msg.substring(0,msg.length()-2);
                }
                if ( msg.endsWith("\n") )
                {
                    msg = msg.substring(0,msg.length()-1);
                }
                PersistenceManager.this.logger.log(Level.INFO, msg);
            }
            // Single-byte writes throw, so only the array form above carries log text.
            public void write(int b) throws IOException
            {
                throw new IOException("Method not supported");
            }
        });
        DriverManager.setLogWriter(this.dmLog);
        // console shows warnings only by default
        this.setConsoleLogLevel(Level.WARNING);
        try
        {
            // Registering under the fixed object name fails when another instance has already
            // registered it; that failure, like any other here, is only logged as a warning.
            ManagementFactory.getPlatformMBeanServer().registerMBean(new Persistence(this),new ObjectName("org.torbelor.data.management:Type=Persistence"));
        }
        catch (Throwable e)
        {
            this.logger.log(Level.WARNING, "Could not register Management Bean\nMessage: "+e.getMessage());
        }
		
        // connection templates
        this.connectionTemplates.add(new JavaDBEmbeddedTemplate());
        this.connectionTemplates.add(new SqliteTemplate());
        this.connectionTemplates.add(new MssqlTemplate());
        this.connectionTemplates.add(new JavaDBClientTemplate());
        this.connectionTemplates.add(new MysqlTemplate());

        // Restores the saved connections and selects one without connecting; the worker started
        // next is what first reads from the database.
        this.loadConnections();
        
        // load dynamic features
        this.modificationTriggerWorker = new ModificationTriggerWorker();
	}
	/**
	 * A null mapper is ignored and the current one is kept.
	 */
	public void setClassFieldMapper(ClassFieldMapper cfm)
	{
	    if ( cfm == null ) return;
	    this.cfMapper = cfm;
	}
	/**
	 * A null encoder is ignored, so cnEncoder stays non-null.
	 */
	public void setClassNameEncoder(ClassNameEncoder cne)
	{
	    if ( cne == null ) return;
	    this.cnEncoder = cne;
	}
	
	/**
	 * set a print writer for the sql logging and others.
	 * by default the log will be print to the standard log object and handler
	 * <code>PersistenceManager.getInstance().logger</code>
	 * @param log pass null to discard the log
	 */
	public void setLogStream(PrintWriter log)
	{
	    this.dmLog = log;
        DriverManager.setLogWriter(this.dmLog);
	}
	
	public boolean isPerformanceMode()
	{
	    return performanceMode; 
	}
	/**
	 * Besides storing the flag, this clears the caches and runs both datasource notification
	 * rounds.
	 */
	public void setPerformanceMode(boolean value)
	{
	    performanceMode = value;
	    fireDSChanged();
	}
	
	/**
	 * The row that represents this running shop process: the host name, the start time and the
	 * time of the last update. Its auto-assigned id tags the modification entries this process
	 * writes.
	 */
	static class ShopInstance
	{
	    @PersistenceProperty(isUnique=true,autoAssign=true)
        private long id;
	    
	    private String name = null;
	    private Timestamp last_update = null;
	    private Timestamp started = null;
	    public ShopInstance(Shop shop)
	    {
	        try
            {
                // When the local host cannot be resolved, the row is stored with a null name.
                this.name = InetAddress.getLocalHost().getHostName();
            } 
	        catch (UnknownHostException e)
            {
                this.name = null;
            }
            this.started = new Timestamp(new Date().getTime());
	    }
	    public void update()
	    {
	        this.last_update = new Timestamp(new Date().getTime());
	    }
	    @RecoveryConstructor(parameters={})
	    public ShopInstance() {}
	    /**
	     * A zero id makes the next persist insert a new row, because upsert treats an
	     * auto-assigned key below 1 as unset.
	     */
	    public void resetId()
	    {
	        this.id = 0;
	    }
	}
	/**
	 * In-memory copy of a whole result set, used by recoverSingleObject as a per-table snapshot,
	 * so that recovering many list items from one table costs one query. Column names are stored
	 * upper-cased, so lookups by name ignore case; indices are 1-based like JDBC. BLOB values are
	 * copied into byte arrays while the copy is made.
	 */
	static class CachedResultSet
	{
	    ArrayList<List<Object>> data = new ArrayList<List<Object>>();
	    Map<String,Integer> cols = new HashMap<String,Integer>();
	    ArrayList<String> rCols = new ArrayList<String>();
	    /**
	     * Stays -1 until next finds a row, so getObject needs a successful next first.
	     */
	    int cursor = -1;
	    public CachedResultSet(ResultSet rs)
	    {
	        try
            {
                int noCols = rs.getMetaData().getColumnCount();
                for (int i = 0; i < noCols; i++) 
                {
                    cols.put(rs.getMetaData().getColumnName(i+1).toUpperCase(), new Integer(i));
                    rCols.add(rs.getMetaData().getColumnName(i+1).toUpperCase());
                }
                while ( rs.next() )
                {
                    List<Object> row = new ArrayList<Object>();
                    for (int i = 0; i < noCols; i++) 
                    {
                        Object o = rs.getObject(i+1);
                        if ( o instanceof Blob )
                        {
                            Blob blob = (Blob)o;
                            if ( blob.length() < 0 )
                                o = null;
                            else
                                o = blob.getBytes(1,(int)blob.length());
                        }
                        row.add(o);
                    }
                    data.add(row);
                }
            } 
	        catch (SQLException e)
            {
	            throw new RuntimeException(e);
            }
	    }
	    /**
	     * Linear search from the first row for a row whose column equals val; it does not continue
	     * from the current cursor. A String val is compared with the cell's toString when the cell
	     * is not a String, so "7" matches a Long 7. Null cells never match. A column name the
	     * snapshot lacks throws NullPointerException on unboxing.
	     */
	    public boolean next(String col, Object val)
	    {
	        col = col.toUpperCase();
	        int icol = cols.get(col);
	        for (int i = 0; i < data.size();i++) 
	        {
                if ( data.get(i).get(icol) == null ) continue;
	            if ( val instanceof String && !( data.get(i).get(icol) instanceof String ) )
	            {
	                if ( !val.equals(data.get(i).get(icol).toString()) ) continue;
	                cursor = i;
	                return true;
	            }
	            if ( !data.get(i).get(icol).equals(val) ) continue;
	            cursor = i;
	            return true;
	        }
	        return false;
	    }
	    public String getString(int i)
	    {
	        return (String)getObject(i);
	    }
	    public String getString(String name) throws SQLException
	    {
	        return (String)getObject(name);
	    }
	    /**
	     * Throws SQLException for an unknown column, which recoverRow relies on to tell reference
	     * columns from plain ones.
	     */
	    public Object getObject(String name) throws SQLException
	    {
	        name = name.toUpperCase();
	        if ( cols.get(name) == null ) throw new SQLException();
	        return getObject(cols.get(name)+1);
	    }
	    public Object getObject(int i)
	    {
	        // Converts the 1-based JDBC index to the 0-based row list.
	        i--;
	        return data.get(this.cursor).get(i);
	    }
        public int getColumnCount()
        {
            return this.cols.size();
        }
        public String getColumnName(int i)
        {
            i--;
            return rCols.get(i);
        }
	    
	}
	/**
	 * Average of the last ten durations in nanoseconds. values is a ring buffer: cursor is the
	 * next slot to overwrite and vCount the number of filled slots, up to the window size. After
	 * 12 samples the slots hold samples 11, 12 and 3 to 10, and the average covers those ten.
	 */
	static class MovingAverage
	{
	    private int window = 10;
	    private int vCount = 0;
	    private long[] values = new long[this.window];
	    private int cursor = 0; 
	    public void addValue(PerformanceTimer pt)
	    {
	        // Stops the timer here, so the caller passes a timer that is still running.
	        pt.stop();
	        long value = pt.getTime();
	        
	        this.values[cursor] = value;
	        cursor = ( cursor + 1 ) % window;
	        if ( vCount < window ) vCount++;
	        PersistenceManager.getInstance().fireLatencyChanged(getLatency());
	    }
	    public float getLatency()
	    {
	        // NaN signals that no samples exist, for example right after reset.
	        if ( vCount == 0 ) return Float.NaN;
	        long sum = 0;
	        for (int i = 0; i < vCount; i++) 
	        {
	            sum += values[i];
            }
	        return (float)(sum/(double)vCount);
	    }
	    public void reset()
	    {
	        // Old values stay in the array but are hidden by vCount 0; new samples overwrite them
	        // from slot 0 onward.
	        this.vCount = 0;
	        this.cursor = 0;
            PersistenceManager.getInstance().fireLatencyChanged(getLatency());
	    }
	}
    /**
     * Starts timing at construction. stop replaces start with the elapsed nanoseconds, so getTime
     * is meaningful only after exactly one stop; addValue and printDbg each call stop.
     */
    public static class PerformanceTimer
    {
        private long start = System.nanoTime();
        public void stop()
        {
            start = System.nanoTime() - start;
        }
        public long getTime()
        {
            return start;
        }
        
    }
	/**
	 * Clears the flag that makes open() skip connecting, so a new attempt is made even after a
	 * failed one.
	 */
	public boolean forceOpen()
	{
	    ignoreOpen = false;
	    return this.open();
	}
	
	/**
	 * create a database connection with the currently selected connection.
	 * If there is no currently selected connection it will show a dialog to the user.
	 * 
	 * @return whether the connection is open
	 */
	public boolean open()
	{
        boolean rt=false;
        this.aquireMainLock();
        try
        {
            // After one attempt, open() does not connect again until forceOpen, close or
            // setDatabaseConnection clears ignoreOpen, so a failed connection is not retried, and its
            // dialogs are not shown again, on every call. It then only reports whether the
            // connection is open, which another thread may have opened while this one waited.
            if ( ignoreOpen ) return this.isOpen();
            else
            {
                rt = realOpen();

                if (this.dbConnection == null)
                    this.fireCSChanged(ConnectionState.NO_CONNECTION_SET);
                else
                {
                    this.fireCSChanged(rt?ConnectionState.CONNECTED:ConnectionState.DISCONNECTED);
                }
                ignoreOpen = true;
            }
        }
        finally
        {
            // Everything after this point runs without the main lock; persist takes the lock again
            // on its own.
            lock.unlock();;
        }
        
        if ( rt )
        {
            // Listeners learn that the connection changed before any tables are read.
            this.fireDBCUpdate();
            
            List<String> tables = null;
            
            try
            {
                // Reading the table list starts a transaction because autocommit is off, and the
                // commit ends it. A failing commit is only logged at FINE.
                Statement st = this.getSimpleStatement();
                tables = this.dbConnection.getTables(st);
                st.close();
                try
                {
                    connection.commit();
                }
                catch (SQLException e)
                {
                    this.logger.log(Level.FINE,"read only commit failed. message: "+e.getMessage());
                }
            }
            catch (SQLException e)
            {
                throw new RuntimeException(e);
            }
                
            // if the DataBase is not initialised with any Tables the user will be asked to initialise it with entries
            if((tables == null || tables.size() < 1) 
                && !DatabaseConnectionForm.getInstance().isShowing()
                && (Shop.getInstance() != null && !Shop.getInstance().getClass().getName().equals(Shop.class.getName())))
            {
                if(new MessageForm(null, "Empty Database", "Database seems to be empty. Run data initialization?", MessageFormType.YES_NO, MessageFormIcon.QUESTION, "pm.onconnected.initdb").show() == MessageFormResult.YES
                    && Shop.getInstance() != null)
                {
                    Shop.getInstance().initializeData();
                }
            }
            
            // add to shop instances list
            synchronized (cncLock) 
            {
                // After a reconnect, close has deleted this row and zeroed its id, so this insert
                // creates the row again with a new id.
                if ( this.localShopInstance != null && this.isOpen() )
                {
                    this.localShopInstance.update();
                    this.persist(this.localShopInstance);
                }
            }
        
        }
        
        return rt;
	}
	
	/**
	 * Closes any current connection first, then works through the steps in order. A missing
	 * connection setting or a driver that fails to load opens the connection dialog and a message.
	 * A false beforeConnect returns quietly. A failed getConnection shows the error message, and a
	 * false onConnected rolls back and closes. Each failure returns false and leaves the
	 * connection field null.
	 */
	public boolean realOpen()
	{
        if ( this.isOpen() ) this.close();
        this.printDbg("Called open()");
        // connect phase
        this.fireCSChanged(ConnectionState.CONNECTING);

        if ( dbConnection == null )
        {
            this.printDbg("No Connection set");
            this.fireCSChanged(ConnectionState.NO_CONNECTION_SET);
            DatabaseConnectionForm.getInstance().show();
            new MessageForm(null, "Connection Problem", "Please activate a database connection in database manager", MessageFormType.OK, MessageFormIcon.INFORMATION, null).showParallel();
            return false;
        }
        
        if ( !dbConnection.loadDriver() )
        {
            this.printDbg("Unable to load driver");
            DatabaseConnectionForm.getInstance().show();
            new MessageForm(null, "Driver Problem", "The active database connection couldn't load its driver", MessageFormType.OK, MessageFormIcon.ERROR, null).showParallel();
            return false;
        }
        
        java.sql.Connection c = null;
        if ( !dbConnection.beforeConnect() ) return false;
        
        this.printDbg("Opening Connection ...");
        
        try
        {
            c = DriverManager.getConnection(dbConnection.getConnectionString(),dbConnection.getConnectionProperties());
        }
        catch (SQLException e)
        {
            c = null;
            DatabaseConnectionForm.getInstance().show();
            new MessageForm(null, "Connection Problem", "Database Connection failed.\nMessage: "+e.getMessage(), MessageFormType.OK, MessageFormIcon.ERROR, null).showParallel();
            return false;
        }

        if ( c == null )
        {
            this.printDbg("Connection failed");
            return false;
        }
        else
        {
            try
            {
                // Every method in this class ends its own work with commit or rollback. A failure
                // to switch autocommit off is only printed.
                c.setAutoCommit(false);
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
            if ( !dbConnection.onConnected(c) )
            {
                // close() would skip it, as the connection field is set only below. The rollback
                // ends the transaction still open, which Derby would not close with.
                try
                {
                    c.rollback();
                    c.close();
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                }
                DatabaseConnectionForm.getInstance().show();
                new MessageForm(null, "Error", "The database connection encountered an error in post connection operations", MessageFormType.OK, MessageFormIcon.ERROR, null).showParallel();
                return false;
            }
            connection = c;

            // The field mapper receives the connection settings before any table work, so its type
            // mapping matches the connected database.
            if ( dbConnection != null ) 
                if ( cfMapper != null ) 
                    this.cfMapper.setDataseConnection(dbConnection);
            
            // Decides whether prepareTable appends autoincrement and how upsert obtains new ids.
            // The table cache is cleared next, so every table is checked again on first use.
            this.dbGeneratedKeys = testDbGeneratedKeys();
            this.tableCache.clear();
            this.printDbg("Connection established");
            return true;
        }
    }
    private boolean testDbGeneratedKeys()
    {
        return dbConnection.supportsAutoGeneratedKeys();
    }
    /**
     * Drops every table the connection reports, then stores this shop's row again and writes a
     * reset entry, so that workers clear their caches. Without a "droptable" special command all
     * tables go into one statement, for example "drop table T1,T2". With the command "DROP TABLE
     * %%tname%%" it runs once per table instead.
     */
    public void clearDatabase()
    {
        if(!this.isOpen() && !this.open()) return;

        // Listeners are warned before any table disappears.
        this.fireOnDSChange();
        
        aquireMainLock();
        try
        {
            try
            {
                this.logger.entering(this.getClass().getName(), "clearDatabase");
                
                Statement st = this.getSimpleStatement();
                List<String> tbls = this.dbConnection.getTables(st);
                st.close();
                // This return still runs the finally block below, which commits, clears the caches
                // and stores the shop row, but it skips the reset entry and the datasource
                // notification at the end of the method.
                if( tbls == null || tbls.size() < 1 ) return;
                PerformanceTimer _mapt;
                PreparedStatement pst;
                String drop = this.dbConnection.getSpecialCommands().get("droptable");
                if ( drop == null )
                {
                    StringBuilder qry = new StringBuilder("drop table ");
                    boolean first=true;
                    for (String tbl : tbls)
                    {
                        if ( !first ) qry.append(",");
                        first = false;
                        qry.append(tbl);
                    }
                    pst = this.getStatement(qry.toString());
                    _mapt = new PerformanceTimer();
                    pst.execute();
                    this.ma.addValue(_mapt);
                    pst.close();
                }
                else
                {
                    for (String tbl : tbls)
                    {
                        pst = this.getStatement(drop.replace("%%tname%%", tbl));
                        _mapt = new PerformanceTimer();
                        pst.execute();
                        this.ma.addValue(_mapt);
                        pst.close();
                    }
                }
            }
            catch (SQLException e)
            {
                try
                {
                    this.connection.rollback();
                }
                catch (SQLException e1)
                {
                    throw new RuntimeException(e1);
                }
                throw new RuntimeException(e);
            }
            finally
            {
                try
                {
                    this.connection.commit();
                }
                catch (SQLException e)
                {
                    throw new RuntimeException(e);
                }
                this.tableCache.clear();
                this.cache.clear();
                // The shop table has just been dropped, so the id is zeroed and the row inserted
                // again; prepareTable recreates the table because the table cache was cleared just
                // before.
                if ( this.localShopInstance != null ) 
                {
                    this.localShopInstance.resetId();
                    this.localShopInstance.update();
                    this.persist(this.localShopInstance);
                }
                this.logger.exiting(this.getClass().getName(), "clearDatabase");
            }
        }
        finally
        {
            lock.unlock();
        }
        // The reset entry and the notifications happen after the lock is released, since both may
        // take the lock again themselves.
        this.triggerModificationTableReset();
        this.fireDSChanged();
    }

    /**
     * 
     * Initialize the default data for the model objects. 
     */
    public void initalizeData()
    {
        // Does nothing without a shop; the shop frame's progress bar state is set around the call
        // only when a frame exists.
        if(Shop.getInstance() == null) return;
        if(Shop.getInstance().getShopFrame() != null)
            WindowsExtensions.getInstance().setProgressBarState(Shop.getInstance().getShopFrame(), 1);
        
        Shop.getInstance().initializeData();
        
        if(Shop.getInstance().getShopFrame() != null)
            WindowsExtensions.getInstance().setProgressBarState(Shop.getInstance().getShopFrame(), 0);
    }
    /**
     * Converts a value read from a column to the target type. Strings become Booleans, and only
     * "true" in any case gives true; Integers become Booleans, with nonzero as true. Integers and
     * Longs narrow to Short, Longs narrow to Integer, and Longs become Timestamps as epoch
     * milliseconds. Other combinations pass through. Example: Long 300 for an int field gives 300,
     * while Long 70000 for a short field gives 4464. The connection's doAssignmentFixing then runs
     * on the result, including null.
     */
    protected Object doTypeChecking(Object odata, Class c)
    {
        if ( odata != null )
        {
            if ( c == Boolean.class || c == boolean.class )
            {
                if ( odata.getClass() == String.class )
                {
                    odata = Boolean.valueOf((String)odata);
                }
                else if ( odata.getClass() == Integer.class || odata.getClass() == int.class ) 
                {
                    odata = ((Integer)odata) != 0;
                }
            }
            if ( c == Short.class || c == short.class ) 
            {
                if ( odata.getClass() == Integer.class )
                    odata = new Short( ((Integer)odata).shortValue() );
                else if ( odata.getClass() == Long.class )
                    odata = new Short( ((Long)odata).shortValue() );
            }
            if ( c == Integer.class || c == int.class )
            {
                if ( odata.getClass() == Long.class )
                    odata = new Integer( ((Long)odata).intValue() );
            }
            if ( c == Timestamp.class )
            {
                if ( odata.getClass() == Long.class || odata.getClass() == long.class )
                    odata = new Timestamp( ((Long)odata).longValue() );
            }
        }
        // delegate additional filters to database connection
        odata = this.dbConnection.doAssignmentFixing(c, odata);
        return odata;
    }
    /**
     * Creates an instance of c for recoverRow. When force0ctor is set or no recovery constructor
     * is mapped, it uses the no-argument constructor; an anonymous class that takes its enclosing
     * instance first gets an enclosing object respawned for it. Otherwise it calls the mapped
     * constructor with the named columns from data, converted by doTypeChecking, and adds those
     * names to exclude, so recoverRow does not assign them again. Most failures print a stack
     * trace and yield null.
     */
    @SuppressWarnings("unchecked")
    private <T> T respawn(Class<T> c,Map<String,Object> data, boolean force0ctor, List<String> exclude)
    {
        T rt = null;

        if ( force0ctor || cfMapper.getConstructor(c) == null )
        {
            // try to call 0-arg ctor
            if ( c.isAnonymousClass() )
            {
                Constructor dctor = null;
                // look for a constructor taking the enclosing object
                if ( c.getEnclosingClass() != null )
                {
                    try
                    {
                        // An anonymous class declared in an instance context takes its enclosing
                        // instance as its constructor parameter.
                        dctor = c.getDeclaredConstructor(c.getEnclosingClass());
                    }
                    catch (SecurityException e)
                    {}
                    catch (NoSuchMethodException e)
                    {}
                }
                if( dctor != null )
                {
                    // The enclosing object is created without data: first with its no-argument
                    // constructor, then with its recovery constructor receiving nulls.
                    Object enc = this.respawn(c.getEnclosingClass(),null,true, exclude);
                    // fall back to the recovery constructor
                    if ( enc == null ) enc = this.respawn(c.getEnclosingClass(),null,false, exclude);
                    if ( enc == null ) throw new RuntimeException("Persistence Manager: unable to spawn enclosing class "+c.getName()+" for initialization of local or anonymous class. You need to setup a zero-arg ctor for enclosing class or define the inner class externally.");
                    dctor.setAccessible(true);
                    try
                    {
                        rt = (T)dctor.newInstance(enc);
                    }
                    catch (IllegalArgumentException e)
                    {
                        e.printStackTrace();
                    }
                    catch (InstantiationException e)
                    {
                        throw new RuntimeException("cannot spawn anonymous class "+c.getName()+" . You should implement this class externally");
                    }
                    catch (IllegalAccessException e)
                    {
                        e.printStackTrace();
                    }
                    catch (InvocationTargetException e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    try
                    {
                        rt = c.newInstance();
                    }
                    catch (InstantiationException e)
                    {
                        throw new RuntimeException("cannot spawn anonymous class "+c.getName()+" . You should implement this class externally");
                    }
                    catch (IllegalAccessException e)
                    {
                        e.printStackTrace();    
                    }
                }

            }
            else
            {
                try
                {
                    rt = c.newInstance();
                }
                catch (InstantiationException e)
                {
                    // With data null, which happens only for an enclosing object, this returns
                    // null, so the caller at the fallback retries with the recovery constructor
                    // instead of failing here.
                    if ( data == null ) return null;
                    throw new RuntimeException("Persistence Manager: define zero-argument constructor or specify recovery constructor for "+c.getName()+".");
                }
                catch (IllegalAccessException e)
                {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        else
        {
            // call recovery ctor
            Constructor ctor = null;
            if(!c.isAnonymousClass())
            {
                ctor = cfMapper.getConstructor(c);
            }
            else
            {
                // anonymous classes use their declared constructor
                ctor = c.getDeclaredConstructors()[0];
            }
            // The parameter names are upper-cased in the loop below to match the upper-cased keys
            // recoverRow puts into data.
            String[] ctp = cfMapper.getConstructionParameters(c);

            Class[] ctorargs = ctor.getParameterTypes();

            if ( ctp.length != ctorargs.length )
                throw new RuntimeException("Persistence Manager: Number of constructor arguments differ from requested ones in class: "+c.getName());
            
            Object[] args = new Object[ctp.length];
            int i=0;
            
            boolean tryAgain = false;
            List<String> tExclude = new ArrayList<String>();
            for (String ctpi : ctp) 
            {
                ctpi = ctpi.toUpperCase();
                // Without data, as for an enclosing object, every argument is null.
                if ( data != null )
                {
                    if ( !data.containsKey(ctpi) ) 
                        throw new RuntimeException("Persistence Manager: Constructor requests unknown parameter: "+ctpi+" in class "+c.getName()+".");
                    args[i] = this.doTypeChecking(data.get(ctpi),ctorargs[i]);
                    i++;
                    tExclude.add(ctpi);
                }
                else args[i++] = null;
            }
            try
            {
                ctor.setAccessible(true);
                rt = c.cast(ctor.newInstance(args));
            }
            catch (IllegalArgumentException e)
            {
                System.err.println("meant for class: "+c.getName());
                e.printStackTrace();
            }
            catch (InstantiationException e)
            {
                // An anonymous class whose recovery constructor cannot instantiate it is retried
                // through the no-argument path.
                if ( c.isAnonymousClass() ) tryAgain = true;
                else if ( data != null )
                    e.printStackTrace();
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }
            catch (InvocationTargetException e)
            {
                e.printStackTrace();
            }
            if( tryAgain )
            {
                if ( c.isAnonymousClass() )
                {
                    return respawn(c, data, true, exclude);
                }
            }
            // The parameter columns are reported back even when the constructor call failed, so
            // recoverRow skips those fields in either case.
            exclude.addAll(tExclude);
        }
        return rt;
    }
    /**
     * Turns the current row, from rs or from the snapshot qrs, into an object. A basic type reads
     * only a_value. Otherwise, cn_ columns are skipped, columns without the a_ prefix go into data
     * under their own name, and a_x columns go in as X. An a_x column with a matching cn_x column
     * is a reference: it is recovered recursively from the class named in cn_x and the id in a_x.
     * The instance is then taken from the cache or respawned, the remaining fields are assigned,
     * and Recoverable objects are called last.
     */
    @SuppressWarnings("unchecked")
    private <T> T recoverRow(Class<T> c,ResultSet rs,PreparedStatement st, boolean close,Object recoveryContext, Object ident, boolean useCache, CachedResultSet qrs)
	{
	    String col;
	    PerformanceTimer _ptdatafetch = new PerformanceTimer();
        if ( cfMapper.isBasicType(c) != null )
        {
            T rt=null;
            try
            {
                rt = useCache?(T)qrs.getObject("a_value"):(T)rs.getObject("a_value");
            }
            catch (SQLException e)
            {
                throw new RuntimeException(e);
            }
            
            return rt;
        }
	    
        Map<String,Object> data = new HashMap<String,Object>();
        Map<String,Object> fkData = new HashMap<String,Object>();
        Map<String,String> fkClass = new HashMap<String,String>();
	    try
	    {
            for (int i=1; i<=(useCache?qrs.getColumnCount():rs.getMetaData().getColumnCount()); i++)
            {
                col = useCache?qrs.getColumnName(i):rs.getMetaData().getColumnName(i);
                if ( col.toUpperCase().startsWith("CN_") ) continue;
                if ( !col.toUpperCase().startsWith("A_") )
                {
                    data.put(col.toUpperCase(), useCache?qrs.getObject(i):rs.getObject(i));
                }
                else
                {
                    boolean isfk=false;
                    try
                    {
                        // Probes for the class-name column, for example "a_owner" becomes
                        // "cn_owner". An unknown column throws SQLException, which leaves isfk
                        // false.
                        if ( useCache ) qrs.getObject("cn"+col.substring(1));
                        else rs.getObject("cn"+col.substring(1));
                        isfk=true;
                    }
                    catch (SQLException e)
                    {}
                    if( !isfk )
                    {
                        Object po = null;
                        if ( useCache ) po = qrs.getObject(i); 
                        else
                        {
                            po = rs.getObject(i); 
                            if ( po instanceof Blob )
                            {
                                Blob blob = (Blob)po;
                                if ( blob.length() < 0 )
                                    po = null;
                                else
                                    po = blob.getBytes(1,(int)blob.length());
                            }
                        }
                        // substring(2) drops the prefix, so "a_price" is stored as "PRICE".
                        data.put(col.substring(2).toUpperCase(), po);
                    }
                    else
                    {
                        fkData.put(col.substring(2), useCache?qrs.getObject(i):rs.getObject(i));
                        fkClass.put(col.substring(2),(String) (useCache?qrs.getObject("cn"+col.substring(1)):rs.getObject("cn"+col.substring(1))));
                    }
                }
            }
        }
	    catch (SQLException e)
        {
	        throw new RuntimeException(e);
	    }
	    finally
	    {
            // Only uncached reads close their statement here, because a snapshot has no open
            // result set behind it.
            if ( close )
            {
                try
                {
                    rs.close();
                	st.close();
                }
                catch (SQLException e)
                {
                    throw new RuntimeException(e);
                }
            }
	    }
        this.printDbg("data fetch for "+c.getName(), _ptdatafetch);
        // stage 2, reconstruct class objects
        for (String df : fkData.keySet()) 
        {
            // recursive resolve
            Class fc=null;
            // When the stored class name is missing or cannot be loaded, the field is set to null.
            if ( fkClass.get(df) != null )
            {
                try
                {
                    PerformanceTimer _ptcfn = new PerformanceTimer();
                    fc = Class.forName(fkClass.get(df));
                    this.printDbg("Class.forname("+fkClass.get(df)+")", _ptcfn);
                }
                catch (ClassNotFoundException e)
                {
                    this.printDbg("recoverRow() class not found: "+fkClass.get(df));
                }
            }
            Object fo = null;
            if ( fc != null )
                fo = this.recoverSingleObject(fc, fkData.get(df), recoveryContext, useCache);
            data.put(df.toUpperCase(), fo);
        }
        T rt=null;

        // construct instance
        PerformanceTimer _ptctor = new PerformanceTimer();
        List<String> exclude = new ArrayList<String>();
        String key = this.getCacheKey(c, ident);
        boolean rerecover = false;
        // A cached object is reused and its fields are overwritten with the current row, which
        // keeps one instance per row; rerecover tells Recoverable implementations that this
        // happened.
        if ( key != null  && this.cache.containsKey(key) )
        {
            rt = (T)this.cache.get(key);
            rerecover = true;
        }
        else
        {
            rt = respawn(c, data, false, exclude);
            if ( key != null ) this.cache.put(key,rt);
        }
        this.printDbg("class respawn "+c.getName()+(rerecover?" (cached)":""), _ptctor);
        
        PerformanceTimer _ptobjinit = new PerformanceTimer();
        // check for initializable classes
        if ( cfMapper.initializeClass(c) && data != null )
        {
            List<Field> rf = cfMapper.getRelevantFields(c);
            for (Field f : rf) 
            {
                // Fields already set through the recovery constructor are skipped.
                if ( exclude.contains(f.getName().toUpperCase()) ) continue;
                f.setAccessible(true);
                Object odata = null;
                try
                {
                    odata = data.get(f.getName().toUpperCase());
                    odata = this.doTypeChecking(odata, f.getType());
                    f.set(rt, odata);
                }
                catch (IllegalArgumentException e)
                {
                    // When a value does not fit its field even after type checking, only a warning
                    // is logged and the field keeps its previous value.
                    this.logger.log(Level.WARNING, "Could not assign "+odata+" to field "+f.getName()+" of type "+f.getType());
                }
                catch (IllegalAccessException e)
                {
                    // kind of impossible
                }
            }
        }
        if(rt instanceof Recoverable) ((Recoverable)rt).recover(data,recoveryContext, rerecover);
        this.printDbg("Object Init for "+c.getName(), _ptobjinit);
        return rt;
    }

    /**
     * recover an object from the database
     * @param c the class of the desired object. can be casted to e.g. (attributes.MyAttribute.class)
     * which will then lead the return object to be of class MyAttribute
     * @param ident the primary key of the object in the database 
     * @param RecoveryContext a reference to call {@link Recoverable#recover(java.util.Map, Object, boolean)}
     * @return the recovered object or null if it was not found
     */
    public <T> T recover(Class<T> c,Object ident,Object RecoveryContext)
    {
        // A null ident throws immediately. The operation state is LOAD while the object is read
        // and IDLE afterwards, even when the read fails.
        if ( ident == null ) throw new RuntimeException("Persistence Manager: cannot recover without identification object");

        Object o;
        aquireMainLock();
        try
        {
            try
            {
                fireOPSChanged(OperationalState.LOAD,null);
                o = this.recoverSingleObject(c, ident, RecoveryContext, false);
            }
            finally
            {
                fireOPSChanged(OperationalState.IDLE,null);
            }
        }
        finally
        {
            lock.unlock();
        }
        return (T)o;
    }
    /**
     * Reads one row of c's table by its unique column, a_<field>, or id when c has no unique
     * field, and rebuilds it. With useCache the whole table is read once into qCache and searched
     * in memory; otherwise a parameterized select is run. Returns null when no row matches or when
     * no connection can be opened.
     */
    @SuppressWarnings("unchecked")
    private <T> T recoverSingleObject(Class<T> c,Object ident,Object recoveryContext,boolean useCache)
    {
        // Opens the connection lazily; open() reports the current state without reconnecting once
        // an attempt has been made.
        if(!this.isOpen() && !this.open()) return null;
        String tname = cnEncoder.encode(c);
        Field uf = cfMapper.getUniqueField(c);
        String suf = uf == null?"id":"a_"+uf.getName();
        PreparedStatement st=null;
        ResultSet rs=null;
        CachedResultSet qrs = null;
        try
        {
            T rt;
            try
            {
                if ( useCache )
                {
                    if ( this.qCache.containsKey(tname) )
                        qrs = this.qCache.get(tname);
                    else
                    {
                        st = this.getStatement("select * from "+tname);
                        PerformanceTimer _ptqc = new PerformanceTimer();
                        PerformanceTimer _mapt = new PerformanceTimer();
                        rs = st.executeQuery();
                        this.ma.addValue(_mapt);
                        this.printDbg("QueryCache cached "+c.getName(), _ptqc);
                        qrs = new CachedResultSet(rs);
                        rs.close();
                        try
                        {
                            connection.commit();
                        }
                        catch (SQLException e)
                        {
                            this.logger.log(Level.FINE,"commit after select failed. Message: "+e.getMessage());
                        }
                        // The snapshot stays in qCache until the list method that started the load
                        // clears it, so rows written in the meantime are not seen through it.
                        this.qCache.put(tname, qrs);
                    }
                    if ( !qrs.next(suf, ident) ) return null;
                }
                else
                {
                    // get the object the classDef belongs to
                    // filter for uniqueness
                    st = this.getStatement("select * from "+tname+" where "+suf+"=?");
                    st.setObject(1, ident);
                    PerformanceTimer _mapt = new PerformanceTimer();
                    rs = st.executeQuery();
                    this.ma.addValue(_mapt);
                    if ( !rs.next() ) return null;
                }
                
                PerformanceTimer _ptrecrow = new PerformanceTimer();
                rt = recoverRow(c, rs, st, !useCache, recoveryContext, ident, useCache,qrs);
                this.printDbg("recoverRow for "+c.getName()+(useCache?" (cached)":""), _ptrecrow);
                return rt;
            }
            catch (SQLException e)
            {
                throw new RuntimeException(e);
            }
        }
        finally
        {
            try
            {
                if ( rs != null )
                    rs.close();
                if ( st != null )
                    st.close();
                // Only the uncached branch commits here; the cached branch commits right after
                // building its snapshot.
                if ( !useCache )
                {
                    try
                    {
                        connection.commit();
                    }
                    catch (SQLException e1)
                    {
                        this.logger.log(Level.FINE,"commit after select failed. Message: "+e1.getMessage());
                    }
                }
            }
            catch (SQLException e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Read by the worker once per pass, so the worker stops after its current pass and sleep.
     */
    protected boolean stopModificationTriggerWorker = false;
    public void stopMTW()
    {
        stopModificationTriggerWorker = true;
    }
    /**
     * The key is "className:ident", for example an Item with ident 42 gives "<Item's class
     * name>:42". It is null when ident is null or c has no unique field, so objects without a
     * unique field are never cached.
     */
    private String getCacheKey(Class c,Object ident)
    {
        if( ident == null ) return null;
        if ( cfMapper.getUniqueField(c) == null ) return null;
        return c.getName()+":"+ident;
    }
	
	/**
	 * save the object in the database. 
	 * Note the method will not check for the objects whereabouts in the database and will overwrite
	 * old values!
	 * @param o the object to persist.
	 * @return the identification of the stored object
	 */
    public Object persist(Object o)
    {
        return persist(o,true);
    }
    /**
     * upsert saves referenced objects with commit false, so the outer call commits or rolls back
     * the whole object graph once. A nested call also restores the outer operation state instead
     * of setting IDLE.
     */
    private Object persist(Object o, boolean commit)
    {
        // Returns null when no connection can be opened.
        if(!this.isOpen() && !this.open())  return null;
        Class c = o.getClass();
        if ( c.isAnonymousClass() ) this.printWarn("PersistenceManager.persist() called with object of anonymous class. You should not do that.");
        if ( c.isArray() ) throw new RuntimeException("Persistence Manager: cannot persist array types. use PersistentList instead.");

        Object rt=null;
        OperationalState lastState = this.lastOperation;
        Object lastObj = this.lastOperationalObject;
        try
        {

            fireOPSChanged(OperationalState.SAVE,o);
            // Only the table preparation runs under the lock here; upsert takes the lock again
            // itself.
            aquireMainLock();
            try
            {
                prepareTable(c,o);
            }
            finally
            {
                lock.unlock();;
            }
            rt = upsert(o,c);
            // update cache, if object was not deleted in upsert
            if ( rt != null )
            {
                String key = this.getCacheKey(c, rt);
                if ( key != null ) cache.put(key,o);
            }
        }
        catch (Throwable e)
        {
            // Any failure, including one in a nested save, rolls back the whole open transaction
            // before it is rethrown; with commit true, the finally block then commits the now
            // empty transaction.
            try
            {
                connection.rollback();
            }
            catch (SQLException e1)
            {
                throw new RuntimeException(e1);
            }
            throw new RuntimeException(e);
        }
        finally
        {
            if (commit)
            {
                try
                {
                    connection.commit();
                }
                catch (SQLException e)
                {
                    throw new RuntimeException(e);
                }
                fireOPSChanged(OperationalState.IDLE,null);
            }
            else
            {
                fireOPSChanged(lastState,lastObj);
            }
        }
        return rt;
    }
	/**
	 * remove object from the database
	 * @param c the class of the object to remove
	 * @param ident the unique identification object
	 */
	public void unpersist(Class c, Object ident)
	{
        aquireMainLock();
        try
        {
            try
            {
                fireOPSChanged(OperationalState.REMOVE,null);
                // The class is passed by name and the row is deleted, together with the objects it
                // owns.
                this.unpersist(c.getName(), ident, true);
            }
            catch (Throwable e)
            {
                try
                {
                    connection.rollback();
                }
                catch (SQLException e1)
                {
                    throw new RuntimeException(e);
                }
                throw new RuntimeException(e);
            }
            finally
            {
                try
                {
                    connection.commit();
                }
                catch (SQLException e)
                {
                    throw new RuntimeException(e);
                }
                fireOPSChanged(OperationalState.IDLE,null);
            }
        }
        finally
        {
            lock.unlock();;
        }
    }
	/**
	 * Deletes the row with the given ident, after first deleting referenced objects whose classes
	 * have no unique field, since only this row points at them. Referenced objects that have a
	 * unique field are shared and kept. With deleteRecord false only those owned references go,
	 * which upsert uses before it rewrites a row. Basic-type rows are deleted by id directly, and
	 * classes that cannot be loaded are ignored.
	 */
	private void unpersist(String cn, Object ident, boolean deleteRecord)
	{
        this.printDbg("unpersist() cn: "+cn+" ident: "+ident);
	    Class c=null;
	    try
	    {
	        c = Class.forName(cn);
        }
	    catch (ClassNotFoundException e)
        { }
	    if ( c == null ) return;
	    
	    String key = this.getCacheKey(c, ident);
	    // The cache entry is dropped first, so a later recover reads from the database.
	    if ( key != null ) cache.remove(key);
		String tname = cnEncoder.encode(c);

		if ( cfMapper.isBasicType(c) != null )
		{
		    if ( deleteRecord && ident != null )
		    {
		        try
                {
                    PreparedStatement st = this.getStatement("delete from "+tname+" where id=?");
                    st.setObject(1, ident);
                    PerformanceTimer _mapt = new PerformanceTimer();
                    st.execute();
                    this.ma.addValue(_mapt);
                    st.close();
                }
		        catch (SQLException e)
                {
		            throw new RuntimeException(e);
                }
		    }
		    return;
		}
		
		Field uf = cfMapper.getUniqueField(c);
        String suf = uf == null?"id":"a_"+uf.getName();
		Map<Field,Boolean> dmap = cfMapper.getDistributionMap(c, null);
        // maps used to store all fk objects that are of alien type (isUnique==false)
		ArrayList<String> unPersist = new ArrayList<String>();
		ArrayList<Integer> unPersistIdents = new ArrayList<Integer>();
		PreparedStatement st=null;
        try
        {
            // fetch object
            st = this.getStatement("select * from "+tname+" where "+suf+" = ?");
            st.setObject(1, ident);
            PerformanceTimer _mapt = new PerformanceTimer();
            // fetch rs
            ResultSet rs = st.executeQuery();
            this.ma.addValue(_mapt);
            try
            {
                // try to grab foreign references
                rs.next();
                for (Field f : dmap.keySet())
                {
                    // Fields marked true are stored inline; only fields marked false are
                    // references with a cn_ column.
                    if ( dmap.get(f) ) continue;
                    Object cnn=null;
                    try
                    {
                        cnn = rs.getObject("cn_"+f.getName());
                    }
                    catch(SQLException e)
                    {
                        continue;
                    }
                    if(cnn == null ) continue;
                    Class fC=null;
                    try
                    {
                        fC = Class.forName((String)cnn);
                    }
                    catch (ClassNotFoundException e)
                    { }
                    if ( fC == null ) continue; 
                    if ( cfMapper.getUniqueField(fC) != null ) continue; // only alien links needs to be removed
                    unPersist.add((String)cnn);
                    // Reference ids are read back as int here.
                    unPersistIdents.add(rs.getInt("a_"+f.getName()));
                }
            }
            finally
            {
                rs.close();
            }
            st.close();
            // downward removal
            for (int i=0; i<unPersist.size();i++)
            {
                // Owned references are removed recursively, so their own owned references go too.
                unpersist(unPersist.get(i), unPersistIdents.get(i), true);
            }
            // remove object
            if ( deleteRecord )
            {
                st = this.getStatement("delete from "+tname+" where "+suf+"=?");
                st.setObject(1, ident);
                PerformanceTimer _mapt2 = new PerformanceTimer();
                st.execute();
                this.ma.addValue(_mapt2);
                st.close();
            }
            
        }
        catch (SQLException e)
        {
            throw new RuntimeException(e);
        }
	}
    /**
     * Writes o's row and returns its identifier. The unique field is read first; an auto-assigned
     * key below 1 counts as unset, for example a long id of 0, which sets assignKey. Every
     * reference field is saved first with persist(fo,false), and the returned ids are collected in
     * fkmap. If exactly one row has the ident it is updated, more than one throws, and none
     * inserts. Runs under the main lock and leaves committing to the caller.
     */
    @SuppressWarnings("unused")
	protected Object upsert(Object o,Class c)
	{
        Object ident=null;
        aquireMainLock();
        try
        {
            String tname = cnEncoder.encode(c);

            boolean isBasic=cfMapper.isBasicType(c) != null;
            Map<String,String> fmap=null;
            Map<Field,Boolean> dmap=null;
            Field uf=null;
            String suf=null;
            boolean assignKey=false;
            Map<Field,Object> fkmap=null;
            
            if ( !isBasic )
            {
                fmap = cfMapper.getSQLFieldMap(c, o);
                dmap = cfMapper.getDistributionMap(c, o);
                uf = cfMapper.getUniqueField(c);
                suf = uf == null?"id":"a_"+uf.getName();

                ident=null;
                if ( uf != null )
                {
                    uf.setAccessible(true);
                    try
                    {
                        ident = uf.get(o);
                        if ( cfMapper.isKeyAutoAssigned(c) )
                            if ( ( ident instanceof Long && (Long)ident < 1 ) || ( ident instanceof Integer && (Integer)ident < 1 ) )
                            {
                                ident = null;
                                assignKey = true;
                            }
                    }
                    catch (IllegalArgumentException e)
                    {
                        e.printStackTrace();
                    }
                    catch (IllegalAccessException e)
                    {
                        e.printStackTrace();
                    }
                }

                // alright pre-upsert the foreign pointers
                fkmap = new HashMap<Field,Object>();
                for (Field f : dmap.keySet())
                {
                    if ( dmap.get(f) ) continue;
                    f.setAccessible(true);
                    Object fo=null;
                    try
                    {
                        fo = f.get(o);
                    }
                    catch (IllegalArgumentException e)
                    {
                        e.printStackTrace();
                    }
                    catch (IllegalAccessException e)
                    {
                        e.printStackTrace();
                    }
                    if ( fo == null )
                    {
                        fkmap.put(f, null);
                        continue;
                    }
                    // Null references are stored as null ids; other references are saved inside
                    // the caller's transaction.
                    fkmap.put(f,this.persist(fo,false));
                }
            }

            boolean doUpdate=false;
            if ( ident != null )
            {
                try
                {
                    PreparedStatement st = this.getStatement("select count(*) from "+tname+" where "+suf+" = ?");
                    st.setObject(1, ident);
                    PerformanceTimer _mapt = new PerformanceTimer();
                    ResultSet rs = st.executeQuery();
                    this.ma.addValue(_mapt);
                    int cc=0;
                    if ( rs.next() && rs.getObject(1) != null )
                        cc = rs.getInt(1);
                    rs.close();
                    st.close();
                    if ( cc > 1 ) throw new RuntimeException("Persistence Manager: Object is not unique. unable to persist.");
                    if ( cc < 1 ) doUpdate = false;
                    else doUpdate=true;
                }
                catch (SQLException e)
                {
                    throw new RuntimeException(e);
                }
            }
    
            // generate update / insert fragment
            StringBuilder qry = new StringBuilder("");
    
            // find out insert or update
            if ( doUpdate )
            {
                try
                {
                    // The owned references of the old row are deleted before the row is pointed at
                    // the objects saved above.
                    unpersist(c.getName(), ident, false);
                }
                catch (Throwable e)
                {
                    try
                    {
                        connection.rollback();
                    }
                    catch (SQLException e1)
                    {
                        throw new RuntimeException(e1);
                    }
                    throw new RuntimeException(e);
                }
                
                PreparedStatement st=null;
                
                qry.append("update ");
                qry.append(tname);
                qry.append(" set ");
                boolean first=true;
                boolean emptySet = true;
                // Builds the update for every field except the unique one, with a cn_ column for
                // each reference. For example, fields name (inline), owner (reference) and id
                // (unique) give "update T set a_name=?,a_owner=?,cn_owner=? where a_id=?".
                for (Field f : dmap.keySet())
                {
                    if ( uf != null )
                        if ( uf.getName().equals(f.getName()) ) continue;
                    emptySet = false;

                    if ( !first ) qry.append(",");
                    first=false;
                    qry.append("a_");
                    qry.append(f.getName());
                    qry.append("=?");
                    if ( !dmap.get(f)  )
                    {
                        qry.append(",cn_");
                        qry.append(f.getName());
                        qry.append("=?");
                    }
                }
                // When the unique field is the only field, there is nothing to update.
                if ( emptySet ) return ident;
                qry.append(" where ");
                {
                    qry.append(suf);
                    qry.append("=?");
                }
    
                try
                {
                    // set data and run update statement
                    st = this.getStatement(qry.toString());
                    int i = 1;
                    for (Field f : dmap.keySet())
                    {
                        if ( uf != null )
                            if ( uf.getName().equals(f.getName()) ) continue;

                        Object content=null;
                        
                        try
                        {
                            f.setAccessible(true);
                            content = f.get(o);
                        }
                        catch (IllegalArgumentException e)
                        {
                            e.printStackTrace();
                        }
                        catch (IllegalAccessException e)
                        {
                            e.printStackTrace();
                        }
    
                        if ( dmap.get(f) ) 
                        {
                            // A null value is tried as SQL null, then 0, then an empty string,
                            // then null bytes, until the statement accepts one.
                            if ( content == null )
                            {
                                try
                                {
                                    st.setObject(i,null);
                                }
                                catch(SQLException e)
                                {
                                    try
                                    {
                                        st.setObject(i,new Integer(0));
                                    }
                                    catch(SQLException e2)
                                    {
                                        try
                                        {
                                            st.setObject(i,"");
                                        }
                                        catch(SQLException e3)
                                        {
                                            st.setBytes(i,null);
                                        }
                                    }
                                }

                                i++;
                            }
                            else
                            {
                                // Byte arrays are bound through setBytes; other values go through
                                // setObject.
                                if ( content instanceof byte[] )
                                    st.setBytes(i++,(byte[])content);
                                else
                                    st.setObject(i++, content);
                            }
                        }   
                        else                         
                        {
                            if ( fkmap.get(f) == null )
                            {
                                try
                                {
                                    st.setObject(i,null);
                                }
                                catch(SQLException e)
                                {
                                    try
                                    {
                                        st.setObject(i,"");
                                    }
                                    catch(SQLException e2)
                                    {
                                        st.setObject(i,new Integer(0));
                                    }
                                }
                                i++;
                            }
                            else 
                                st.setObject(i++, fkmap.get(f));
                            // The cn_ column gets the runtime class of the referenced object, so
                            // recoverRow can rebuild subclasses.
                            if ( content != null ) 
                                st.setObject(i++, content.getClass().getName());
                            else
                            {
                                try
                                {
                                    st.setObject(i,null);
                                }
                                catch(SQLException e)
                                {
                                    try
                                    {
                                        st.setObject(i,"");
                                    }
                                    catch(SQLException e2)
                                    {
                                        st.setObject(i,new Integer(0));
                                    }
                                }
                                i++;
                            }
                        }
                    }
                    // The last placeholder is the where clause's ident.
                    st.setObject(i++, ident);
                    PerformanceTimer _mapt = new PerformanceTimer();
                    if ( !emptySet )
                        st.execute();
                    this.ma.addValue(_mapt);
                    st.close();
                }
                catch (SQLException e)
                {
                    throw new RuntimeException(e);
                }
            }
            else
            {
                // Ids are computed here only when the row needs a new key, because there is no
                // unique field or the key is unset, and the database cannot generate it. For
                // example, a current max of 41 gives 42, and an empty table, whose max is null,
                // gives 1.
                boolean manualId = ( uf == null ) || assignKey;
                manualId = manualId && !dbGeneratedKeys; 
                int targetId=1;
                if ( manualId ) 
                {
                    // set target id
                    try
                    {
                        PreparedStatement st  = this.getStatement("select max("+(uf == null?"id":"a_"+uf.getName())+" ) from "+tname);
                        PerformanceTimer _mapt = new PerformanceTimer();
                        ResultSet rs = st.executeQuery();
                        this.ma.addValue(_mapt);
                        if ( rs.next() && rs.getObject(1) != null )
                            targetId = rs.getInt(1) + 1;
                        rs.close();
                        st.close();
                    }
                    catch (SQLException e)
                    {
                        throw new RuntimeException(e);
                    }
                    
                    
                }
                
                // no record, insert
                boolean first=true;

                qry.append("insert into "+tname);
                qry.append("(");
                
                first=true;

                // The id column is written explicitly only for classes without a unique field;
                // otherwise the unique field carries the id.
                if ( manualId && uf == null )
                {
                    qry.append("id");
                    first=false;
                }

                if ( !isBasic )
                {
                    for (Field f : dmap.keySet())
                    {
                        if ( uf != null )
                            if ( f.getName().equals(uf.getName()) && !( manualId || ident != null ) ) continue;
    
                        if ( !first ) qry.append(",");
                        first=false;
                        qry.append("a_");
                        qry.append(f.getName());
                        if ( !dmap.get(f) )
                        {
                            qry.append(",");
                            qry.append("cn_");
                            qry.append(f.getName());
                        }
                    }
                }
                else
                {
                    // Basic types are stored in a single a_value column.
                    if ( !first ) qry.append(",");
                    first = false;
                    qry.append("a_value");
                }
                qry.append(")");
                
                qry.append(" values(");
                first=true;
                if ( manualId && uf == null )
                {
                    qry.append("?");
                    first=false;
                }

                if ( !isBasic )
                {
                    for (Field f : dmap.keySet())
                    {
                        if ( uf != null )
                            if ( f.getName().equals(uf.getName()) && !( manualId || ident != null ) ) continue;
    
                        if ( !first ) qry.append(",");
                        first=false;
                        qry.append("?");
                        if ( !dmap.get(f) )
                        {
                            qry.append(",?");
                        }
                    }
                }
                else
                {
                    if ( !first ) qry.append(",");
                    first=false;
                    qry.append("?");
                }
                qry.append(")");
                PreparedStatement st=null;

                int i=1;
                try
                {
                    // A table with no column to write would produce "() values()"; the
                    // connection's emptyinsert command replaces that fragment.
                    String emptyinsert = this.dbConnection.getSpecialCommands().get("emptyinsert");
                    if ( emptyinsert != null )
                    {
                        qry = new StringBuilder(qry.toString().replace("() values()", emptyinsert));
                    }
                    // set the data and ran insert statement
                    if ( ( uf == null || assignKey ) && dbGeneratedKeys ) // enable returning generated keys
                        st = this.getStatement(qry.toString(),java.sql.Statement.RETURN_GENERATED_KEYS);
                    else
                        st = this.getStatement(qry.toString());

                    if ( manualId && uf == null )
                        st.setInt(i++,targetId);
                    if ( !isBasic )
                    {
                        for (Field f : dmap.keySet())
                        {
                            if ( uf != null )
                                if ( f.getName().equals(uf.getName()) && !( manualId || ident != null ) ) continue;
        
                            Object content=null;
                            f.setAccessible(true);
                            try
                            {
                                content = f.get(o);
                            }
                            catch (IllegalArgumentException e)
                            {
                                e.printStackTrace();
                            }
                            catch (IllegalAccessException e)
                            {
                                e.printStackTrace();
                            }
        
                            if ( dmap.get(f) ) 
                            {
                                // With a computed id and a unique field, the unique field's column
                                // receives targetId in place of the object's value.
                                if ( manualId && uf != null )
                                    if ( f.getName().equals(uf.getName()) )
                                        content = targetId;
                                if ( content == null )
                                {
                                    try
                                    {
                                        st.setObject(i,null);
                                    }
                                    catch(SQLException e)
                                    {
                                        try
                                        {
                                            st.setObject(i,"");
                                        }
                                        catch(SQLException e2)
                                        {
                                            try
                                            {
                                                st.setObject(i,new Integer(0));
                                            }
                                            catch(SQLException e3)
                                            {
                                                st.setBytes(i,null);
                                            }
                                        }
                                    }
                                    i++;
                                }
                                else
                                {
                                    // byte[] fields are recognized by their declared type and
                                    // bound with setBytes.
                                    if ( f.getType().getName().equals(byte[].class.getName()) )
                                    {
                                        st.setBytes(i++,(byte[])content);
                                    }
                                    else
                                        st.setObject(i++, content);
                                }
                            }
                            else
                            {
                                if ( fkmap.get(f) == null )
                                {
                                    try
                                    {
                                        st.setObject(i,null);
                                    }
                                    catch(SQLException e)
                                    {
                                        try
                                        {
                                            st.setObject(i,"");
                                        }
                                        catch(SQLException e2)
                                        {
                                            st.setObject(i,new Integer(0));
                                        }
                                    }
                                    i++;
                                }
                                else 
                                    st.setObject(i++, fkmap.get(f));
                                if ( content != null )
                                    st.setObject(i++, content.getClass().getName());
                                else
                                {
                                    try
                                    {
                                        st.setObject(i,null);
                                    }
                                    catch(SQLException e)
                                    {
                                        try
                                        {
                                            st.setObject(i,new Integer(0));
                                        }
                                        catch(SQLException e2)
                                        {
                                            st.setObject(i,"");
                                        }
                                    }
                                    i++;
                                }
                            }
                        }
                    }
                    else
                    {
                        st.setObject(i++,o);
                    }
                    ResultSet rs;

                    if ( ( uf == null || assignKey ) && dbGeneratedKeys )
                    {
                        PerformanceTimer _mapt2 = new PerformanceTimer();
                        st.executeUpdate();
                        this.ma.addValue(_mapt2);
                        rs = st.getGeneratedKeys();
                        rs.next();
                        Object rt = rs.getObject(1);
                        // A BigInteger key is converted to long, so the conversion below sees a
                        // Long.
                        if ( rt instanceof BigInteger ) rt = ((BigInteger)rt).longValue();
                        rs.close();
                        st.close();
                        ident = rt;
                    }
                    else
                    {
                        PerformanceTimer _mapt2 = new PerformanceTimer();
                        st.execute();
                        this.ma.addValue(_mapt2);
                        st.close();
                        // A computed id is returned as the Integer targetId.
                        if ( manualId )
                            ident = targetId;
                    }
    
                    // Drivers return generated keys as Integer, Long, BigInteger (read as Long above)
                    // or BigDecimal, and the value
                    // is converted to the field's type. A BigDecimal 7 becomes 7L for a long
                    // field.
                    if ( assignKey )
                    {
                        try
                        {
                            uf.setAccessible(true);
                            if ( ident.getClass() == Integer.class )
                            {
                                if ( uf.getType() != long.class && uf.getType() != Long.class )
                                {
                                    if ( uf.getType() == BigDecimal.class )
                                        uf.set(o, new BigDecimal((Integer)ident));
                                    else
                                        uf.set(o,ident);
                                }
                                else
                                    uf.set(o, ((Integer)ident).longValue());
                            }
                            else
                            {
                                if ( ident.getClass() == Long.class )
                                {
                                    if ( uf.getType() != int.class && uf.getType() != Integer.class )
                                    {
                                        if ( uf.getType() == BigDecimal.class )
                                            uf.set(o, new BigDecimal((Long)ident));
                                        else
                                            uf.set(o,ident);
                                    }
                                    else
                                        uf.set(o, ((Long)ident).intValue());
                                }
                                else
                                    if ( ident.getClass() == BigDecimal.class )
                                    {
                                        if ( uf.getType() != int.class && uf.getType() != Integer.class )
                                            if ( uf.getType() != long.class && uf.getType() != Long.class )
                                                uf.set(o,ident);
                                            else
                                                uf.set(o, ((BigDecimal)ident).longValue());
                                        else
                                            uf.set(o, ((BigDecimal)ident).intValue());
                                    }
                                    else
                                        uf.set(o,ident);
                            }
                        }
                        catch (IllegalArgumentException e)
                        {
                            e.printStackTrace();
                        }
                        catch (IllegalAccessException e)
                        {
                            e.printStackTrace();
                        }
                    }

                }
                catch (SQLException e)
                {
                    throw new RuntimeException(e);
                }
            }
        }
        finally
        {
            lock.unlock();;
        }            

        return ident;
    }
    /**
     * Adds a reset entry with shop 0 and an empty table name. Any worker that reads it clears its
     * caches once, the local worker included.
     */
    private void triggerModificationTableReset()
    {
        if( this.modificationTriggerWorker == null ) return;
        ModificationEntry me = new ModificationEntry();
        me.shop = 0;
        me.affectedTable = "";
        me.created = new Timestamp(new Date().getTime());
        me.type = ModificationEntry.MODIFICATION_RESET;
        this.modificationTriggerWorker.getModifications().add(me);
    }
    /**
     * Records a change to list table tname for other shop instances. Nothing is recorded without a
     * worker or without a stored local shop row, that is one with an id below 1. Changes to the
     * modifications list itself are not recorded, so writing an entry does not lead to further
     * entries.
     */
    public void markTableAsDirty(String tname)
    {
        if ( tname == null ) return;
        if ( this.localShopInstance == null ) return;
        if ( this.localShopInstance.id < 1 ) return;
        if ( this.modificationTriggerWorker == null ) return;
        // prevent model change stack
        if ( tname.equals(this.modificationTriggerWorker.getModifications().getListId()) )
            return;
        ModificationEntry me = new ModificationEntry();
        me.shop = this.localShopInstance.id;
        me.affectedTable = tname;
        me.created = new Timestamp(new Date().getTime());
        me.type = ModificationEntry.MODIFICATION_IN_TABLE;
        this.modificationTriggerWorker.getModifications().add(me);
    }
    /**
     * if isMap is true: ObjectList represents the class c. if isMap is false ObjectList represents
     * the class oc.
     * @param c the class of the list holder
     * @param id the identification name between listOwner and listObject
     * @param oc the value class of the List or Map
     * @param kc the key class of the List or Map (null for List)
     * @param uniqueKey whether the key is unique => isMap
     * @param RecoveryContext the recovery context
     * @param host the list holder
     * @param k the filter key (null to return all)
     * @param isMap if true host is a map or a list?
     */
    public Map<Object,Object> getLargeList(Class c,String id, Class oc, Class kc, boolean uniqueKey,Object RecoveryContext, Object host, Object k, boolean isMap)
    {
        // Returns an empty map when no connection can be opened. Keys are a_key for maps and
        // a_item otherwise; for non-unique keys each key maps to a List of objects in a_order
        // order. Items are recovered through table snapshots, and qCache is cleared when reading
        // ends.
        if(!this.isOpen() && !this.open()) return new HashMap<Object,Object>();
        
        aquireMainLock();
        try
        {
            String tname;
            PerformanceTimer _pt = new PerformanceTimer();

            if ( k != null ) if ( cfMapper.isBasicType(k.getClass()) == null )
                throw new RuntimeException("key musst be of basic type");

            try
            {
                this.logger.entering(this.getClass().getName(), "getLargeList");
    
                fireOPSChanged(OperationalState.LOAD,host);
                
                tname = getListId(c,id,host);
                prepareListTable(tname,oc,kc,uniqueKey);
                
                Map<Object,Object> rt = new HashMap<Object,Object>();
                List<Object> cList = null;
                
                PreparedStatement st;
                ResultSet rs;
                Object key=null,pKey=null;
                
                try
                {
                    StringBuilder qry = new StringBuilder("select * from "+tname);
                    if ( k != null )
                        qry.append(" where a_key=?");
                    qry.append(" order by a_order");
                    st = this.getStatement(qry.toString());
                    if ( k != null )
                    {
                        st.setObject(1, k);
                    }
                    PerformanceTimer _ptq = new PerformanceTimer();
                    PerformanceTimer _mapt = new PerformanceTimer();
                    rs = st.executeQuery();
                    this.ma.addValue(_mapt);
                    this.printDbg("getLargeList() initial list query", _ptq);
                    try
                    {
                        while ( rs.next() )
                        {
                            pKey = key; 
                            key = null;
                            if ( !isMap ) key = rs.getObject("a_item");
                            else key = rs.getObject("a_key");
                            // Rows with a null key are skipped.
                            if ( key == null ) continue;

                            String cn = rs.getString("cn_item");
                            Object ident = rs.getObject("a_item");
                            
                            Class cnc=null;
                            try
                            {
                                cnc = Class.forName(cn);
                            }
                            catch (ClassNotFoundException e)
                            { }
                            
                            if ( cnc == null )
                            {
                                this.printWarn("Object of class "+cn+" not recoverable @1");
                                continue;
                            }
                            
                            PerformanceTimer _ptrec = new PerformanceTimer();
                            Object o = recoverSingleObject(cnc, ident,RecoveryContext, true);
                            this.printDbg("recoverSingleObject for "+cnc.getName(), _ptrec);
                            
                            if ( o == null ) this.printWarn("Object of class "+cn+" not recoverable @2");

                            if ( !uniqueKey )
                            {
                                // Rows come in list order, so one key's rows may lie between another's.
                                if ( pKey == null || !pKey.equals(key) ) cList = rt.containsKey(key) ? (List<Object>) rt.get(key) : new ArrayList<Object>();
                                cList.add(o);
                                rt.put(key, cList);
                            }
                            else
                                rt.put(key, o);
                        }
                    }
                    finally
                    {
                        rs.close();
                        this.qCache.clear();
                    }
                    st.close();
                    return rt;
                }
                catch (SQLException e)
                {
                    throw new RuntimeException(e);
                }
            }
            finally
            {
                this.printDbg("called getLargeList() host:"+(host==null?"null":host.getClass().getName()),_pt);
                fireOPSChanged(OperationalState.IDLE,null);
                try
                {
                    connection.commit();
                }
                catch (SQLException e)
                {
                    throw new RuntimeException(e);
                }
                
                this.logger.exiting(this.getClass().getName(), "getLargeList");
            }
        }
        finally
        {
            lock.unlock();;
        }
            
    }
    
    public List<Object> getEntireList(Class c, String id,Class oc, Class kc, boolean uniqueKey, boolean returnKeys, Object RecoveryContext, Object host, Object k, boolean isMap)
    {
        // Returns the items in a_order order, as raw keys or ids when returnKeys is set, or else
        // as recovered objects. An item whose class cannot be loaded is skipped, while an
        // unrecoverable item of a known class is added as null. Polls of the modifications list
        // report MODIFICATION_CHECK instead of LOAD. A connection lost during reading returns what
        // was read so far.
        if(!this.isOpen() && !this.open()) return new ArrayList<Object>();
        
        aquireMainLock();
        try
        {
            String tname;
            PerformanceTimer _pt = new PerformanceTimer();
            
            if ( k != null ) if ( cfMapper.isBasicType(k.getClass()) == null )
                throw new RuntimeException("key musst be of basic type");
    
            try
            {
                this.logger.entering(this.getClass().getName(), "getEntireList");
                
                tname = getListId(c,id,host);
                if ( this.modificationTriggerWorker != null && this.modificationTriggerWorker.getModifications().getListId().equals(tname) )
                {
                    fireOPSChanged(OperationalState.MODIFICATION_CHECK,host);
                }    
                else
                {
                    fireOPSChanged(OperationalState.LOAD,host);
                }

                prepareListTable(tname,oc,kc,uniqueKey);
                
                List<Object> rt = new ArrayList<Object>();
                PreparedStatement st;
                ResultSet rs;
                
                try
                {
                    StringBuilder qry = new StringBuilder("select * from "+tname);
                    if ( k != null )
                        qry.append(" where a_key=?");
                    qry.append(" order by a_order");
                    st = this.getStatement(qry.toString());
                    if ( k != null )
                    {
                        st.setObject(1, k);
                    }
                    PerformanceTimer _mapt = new PerformanceTimer();
                    rs = st.executeQuery();
                    this.ma.addValue(_mapt);
                    boolean useCache = this.isPerformanceMode();
                    // In performance mode the snapshots are cleared before and after the load, so
                    // each call sees fresh table contents.
                    if ( useCache ) this.qCache.clear();
                    try
                    {
                        while ( rs.next() )
                        {
                            if ( returnKeys )
                            {
                                if ( !isMap ) rt.add(rs.getObject("a_item"));
                                else rt.add(rs.getObject("a_key"));
                            }
                            else
                            {
                                String cn = rs.getString("cn_item");
                                Object ident = rs.getObject("a_item");
                                
                                Class cnc=null;
                                try
                                {
                                    cnc = Class.forName(cn);
                                }
                                catch (ClassNotFoundException e)
                                { }
                                
                                if ( cnc == null )
                                {
                                    this.printWarn("Object of class "+cn+" not recoverable @3");
                                    continue;
                                }
                                Object o = recoverSingleObject(cnc, ident,RecoveryContext, useCache);
                                if ( o == null ) this.printWarn("Object of class "+cn+" not recoverable @4");
                                rt.add(o);
                            }
                        }
                    }
                    finally
                    {
                        rs.close();
                        if ( useCache ) 
                        {
                            this.qCache.clear();
                        }
                    }
                    st.close();
                }
                catch (SQLNonTransientConnectionException e)
                {
                    return rt;
                }

                catch (SQLException e)
                {
                    throw new RuntimeException(e);
                }
                return rt;
            }
            finally
            {
                this.printDbg("called getEntireList() for "+(returnKeys?"keys":"values")+" host:"+(host==null?"null":host.getClass().getName()),_pt);
                fireOPSChanged(OperationalState.IDLE,null);
                try
                {
                    connection.commit();
                }
                catch (SQLNonTransientConnectionException e)
                {
                }
                catch (SQLException e)
                {
                    throw new RuntimeException(e);
                }
                
                this.logger.exiting(this.getClass().getName(), "getEntireList");
            }
        }
        finally
        {
            lock.unlock();;
        }
    }
    /**
     * Deletes list rows matching a filter and unpersists each row's item when its class has no
     * unique field or when removeItem is set. With index >= 0 only the row at that a_order matches
     * and the other filters are ignored; otherwise the key, the unique id of o and the condition
     * ctr with its one parameter ctro are combined with AND, and no filter matches every row. The
     * table is marked dirty afterwards.
     */
    public void removeListItems(Class c,String id, Class oc, Class kc,Object k, boolean uniqueKey, Object host, Object o, String ctr, Object ctro, boolean removeItem, int index)
    {
        if(!this.isOpen() && !this.open()) return;
        
        String tname = getListId(c,id,host);
        aquireMainLock();
        try
        {
            PerformanceTimer _pt = new PerformanceTimer();
            try
            {
                this.logger.entering(this.getClass().getName(), "removeListItems");

                fireOPSChanged(OperationalState.REMOVE,host);
                if ( k != null ) if ( cfMapper.isBasicType(k.getClass()) == null ) 
                    throw new RuntimeException("key musst be of basic type");
                Object ident = null;
                if ( o != null )
                {
                    Field uf = cfMapper.getUniqueField(o.getClass());
                    if ( uf == null ) throw new RuntimeException("given objekt has no unique field");
                    try
                    {
                        uf.setAccessible(true);
                        ident = uf.get(o);
                    }
                    catch (IllegalArgumentException e)
                    {
                        e.printStackTrace();
                    }
                    catch (IllegalAccessException e)
                    {
                        e.printStackTrace();
                    }
                }
                prepareListTable(tname,oc,kc,uniqueKey);
                PreparedStatement st;
                ResultSet rs;
                try
                {
                    StringBuilder qry = new StringBuilder("select * from ");
                    qry.append(tname);
                    boolean first=true;
                    if ( index >= 0 )
                    {
                        qry.append(" where a_order=?");
                    }
                    else
                    {
                        if ( k != null )
                        {
                            first=false;
                            qry.append(" where a_key=?");
                        }
                        if ( ident != null )
                        {
                            if ( first ) qry.append(" where a_item=?");
                            else qry.append(" and a_item=?");
                            first=false;
                        }
                        if ( ctr != null )
                        {
                            if ( first ) qry.append(" where "+ctr);
                            else qry.append(" and "+ctr);
                            first=false;
                        }
                    }
                    st = this.getStatement(qry.toString());
                    int i=1;
                    if ( index >= 0 )
                    {
                        st.setInt(1, index);
                    }
                    else
                    {
                        if (k != null)
                        {
                            st.setObject(i++, k);
                        }
                        if ( ident != null )
                        {
                            st.setObject(i++, ident);
                        }
                        if ( ctr != null )
                        {
                            st.setObject(i++, ctro);
                        }
                    }
                    PerformanceTimer _mapt = new PerformanceTimer();
                    rs = st.executeQuery();
                    this.ma.addValue(_mapt);
                    //cache the list of results and close
                    List<String> killMap = new ArrayList<String>();
                    List<Object> killMapIdents = new ArrayList<Object>();
                    String rcn;
                    Object rident;
                    int indexFound=0;
                    while ( rs.next() ) 
                    {
                        indexFound++;
                        rcn = rs.getString("cn_item");
                        rident = rs.getObject("a_item");
                        
                        killMap.add(rcn);
                        killMapIdents.add(rident);
                    }
                    rs.close();
                    st.close();
                    
                    // unregister the object.
                    Class rc=null;
                    for (i = 0; i < killMap.size();i++)
                    {
                        rcn = killMap.get(i);
                        rc = null;
                        try
                        {
                            rc = Class.forName(rcn);
                        }
                        catch (ClassNotFoundException e)
                        { continue; }
                            
                        if ( cfMapper.getUniqueField(rc) == null || removeItem )
                        {
                            unpersist(rcn, killMapIdents.get(i),true);
                        }
                    }
                    // remove the list items
                    qry = new StringBuilder("delete from ");
                    qry.append(tname);
                    first=true;
                    if ( index >=0 )
                    {
                        qry.append(" where a_order=?");
                    }
                    else
                    {
                        if ( k != null )
                        {
                            first=false;
                            qry.append(" where a_key=?");
                        }
                        if ( ident != null )
                        {
                            if ( first ) qry.append(" where a_item=?");
                            else qry.append(" and a_item=?");
                            first=false;
                        }
                        if ( ctr != null )
                        {
                            if ( first ) qry.append(" where "+ctr);
                            else qry.append(" and "+ctr);
                            first=false;
                        }
                    }
                    st = this.getStatement(qry.toString());
                    i=1;
                    if ( index >= 0 )
                    {
                        st.setInt(1, index);
                    }
                    else
                    {
                        if (k != null)
                        {
                            st.setObject(i++, k);
                        }
                        if ( ident != null )
                        {
                            st.setObject(i++, ident);
                        }
                        if ( ctr != null )
                        {
                            st.setObject(i++, ctro);
                        }
                    }
                    _mapt = new PerformanceTimer();
                    st.execute();
                    this.ma.addValue(_mapt);
                    st.close();
                    if ( index > -1 )
                    {
                        if ( indexFound > 1 )
                        {
                            this.logger.log(Level.WARNING,"index mismatch");
                        }
                        // After exactly one indexed row is removed, the higher orders shift down,
                        // so removing index 2 from orders 0 to 4 leaves 0 to 3.
                        if ( indexFound == 1 )
                        {
                            // adjust all higher indices
                            st = this.getStatement("update "+tname+" set a_order=a_order-1 where a_order>?");
                            st.setInt(1, index);
                            st.execute();
                            st.close();
                        }
                    }
                }
                catch (SQLNonTransientConnectionException e)
                {
                }
                catch (SQLException e)
                {
                    try
                    {
                        connection.rollback();
                    }
                    catch (SQLException e1)
                    {
                        throw new RuntimeException(e1);
                    }
                    throw new RuntimeException(e);
                }
            }
            finally
            {
                this.printDbg("called removeListItems() for "+(k==null?"all":"single key"),_pt);
                fireOPSChanged(OperationalState.IDLE,null);
                try
                {
                    connection.commit();
                }
                catch (SQLException e)
                {
                    throw new RuntimeException(e);
                }
                this.logger.exiting(this.getClass().getName(), "removeListItems");
            }
        }
        finally
        {
            lock.unlock();;
        }
        
        // update interface
        this.markTableAsDirty(tname);
    }
    public int countListItems(Class c, String id, Class oc, Class kc, Object k, boolean uniqueKey,Object host,Object o)
    {
        // Returns -1 when no connection can be opened; otherwise it returns the number of rows
        // matching the key and o's unique id, with absent filters left out of the query.
        if(!this.isOpen() && !this.open()) return -1;
        
        aquireMainLock();
        try
        {
            PerformanceTimer _pt = new PerformanceTimer();
            try
            {
                this.logger.entering(this.getClass().getName(), "countListItems");

                fireOPSChanged(OperationalState.LOAD,host);
                
                if ( k != null ) if ( cfMapper.isBasicType(k.getClass()) == null ) throw new RuntimeException("key musst be of basic type");

                Object ident = null;
                if ( o != null )
                {
                    Field uf = cfMapper.getUniqueField(o.getClass());
                    if ( uf == null ) throw new RuntimeException("given objekt has no unique field");
                    try
                    {
                        uf.setAccessible(true);
                        ident = uf.get(o);
                    }
                    catch (IllegalArgumentException e)
                    {
                        e.printStackTrace();
                    }
                    catch (IllegalAccessException e)
                    {
                        e.printStackTrace();
                    }
                }
                
                String tname;
                tname = getListId(c,id,host);
                prepareListTable(tname,oc,kc,uniqueKey);
                int rt=-1;
                
                try
                {
                    StringBuilder qry = new StringBuilder("select count(*) from ");
                    qry.append(tname);
                    boolean first=true;
                    if ( k != null )
                    {
                        first=false;
                        qry.append(" where a_key=?");
                    }
                    if ( ident != null )
                    {
                        if ( first ) qry.append(" where a_item=?");
                        else qry.append(" and a_item=?");
                        first=false;
                    }
                    PreparedStatement st = this.getStatement(qry.toString());
                    int i = 1;
                    if ( k != null )
                    {
                        st.setObject(i++, k);
                    }
                    if ( ident != null )
                    {
                        st.setObject(i++, ident);
                    }

                    // read rs
                    PerformanceTimer _mapt = new PerformanceTimer();
                    ResultSet rs = st.executeQuery();
                    this.ma.addValue(_mapt);
                    
                    rt=0;
                    if ( rs.next() && rs.getObject(1) != null ) rt = rs.getInt(1);
                    rs.close();
                    st.close();
                }
                catch (SQLException e)
                {
                    throw new RuntimeException(e);
                }
                return rt;
            }
            finally
            {
                this.printDbg("called countListItems() for "+(k==null?"all":"single key"),_pt);
                fireOPSChanged(OperationalState.IDLE,null);
                try
                {
                    connection.commit();
                }
                catch (SQLException e)
                {
                    throw new RuntimeException(e);
                }
                
                this.logger.exiting(this.getClass().getName(), "countListItems");
            }
        }
        finally
        {
            lock.unlock();;
        }
    }
    public List<Object> getFromList(Class c, String id,Class oc, Class kc, Object k,boolean uniqueKey, Object recoveryContext, Object host,Object ident)
    {
        // Returns at most one object: the first row whose a_key equals k, also matching the item
        // id when one is given. A null k matches no row, because "= NULL" is never true in SQL.
        if(!this.isOpen() && !this.open()) return new ArrayList<Object>();
        
        aquireMainLock();
        try
        {
            PerformanceTimer _pt = new PerformanceTimer();
            try
            {
                this.logger.entering(this.getClass().getName(), "getFromList");

                fireOPSChanged(OperationalState.LOAD,host);
                
                if ( k != null ) if ( cfMapper.isBasicType(k.getClass()) == null )
                    throw new RuntimeException("key musst be of basic type");
                
                String tname;
                tname = getListId(c,id,host);
                prepareListTable(tname,oc,kc,uniqueKey);
                
                List<Object> rt = new ArrayList<Object>();
                PreparedStatement st = null;
                ResultSet rs = null;
                
                try
                {
                    st = this.getStatement("select * from "+tname+" where a_key=?"+(ident==null?"":" and a_item=?"));
                    st.setObject(1, k);
                    if (ident != null)
                        st.setObject(2, ident);
                    PerformanceTimer _ptq = new PerformanceTimer();
                    PerformanceTimer _mapt = new PerformanceTimer();
                    rs = st.executeQuery();
                    this.ma.addValue(_mapt);
                    this.printDbg("select query", _ptq);
                    if ( rs.next() )
                    {
                        String cn = rs.getString("cn_item");
                        Object oident = rs.getObject("a_item");
                        Object o = null;
                        rs.close();
                        // The statement is closed before recovering the object, which runs its own
                        // statement; the finally block below closes again and ignores errors.
                        st.close();

                        Class cnc=null;
                        try
                        {
                            cnc = Class.forName(cn);
                        }
                        catch (ClassNotFoundException e)
                        { }
                        
                        if ( cnc == null ) this.printWarn("Object of class "+cn+" not recoverable @5");
                        else o = recoverSingleObject(cnc, oident,recoveryContext, false);
                        
                        if ( o == null ) this.printWarn("Object of class "+cn+" not recoverable @6");
                        
                        rt.add(o);
                    }
                }
                catch (SQLException e)
                {
                    throw new RuntimeException(e);
                }
                finally
                {
                    try
                    {
                        if ( rs != null ) rs.close();
                        if ( st != null ) st.close();
                    }
                    catch (SQLException e)
                    {
                    }
                }
                return rt;
            }
            finally
            {
                this.printDbg("called getFromList() for "+oc.getName(),_pt);
                fireOPSChanged(OperationalState.IDLE,null);
                try
                {
                    connection.commit();
                }
                catch (SQLException e)
                {
                    throw new RuntimeException(e);
                }
                this.logger.exiting(this.getClass().getName(), "getFromList");
            }
        }
        finally
        {
            lock.unlock();;
        }
    }
    /**
     * Saves o with its own commit, then stores a row that points at it. An existing row is
     * replaced when the key is unique and no index is given, or when index names a slot to
     * overwrite (newIndex false). Otherwise a row is appended, or inserted at index after later
     * rows shift up. For example, with orders 0 to 2, inserting at 1 moves the old rows 1 and 2 to
     * 2 and 3; index 5 throws IndexOutOfBoundsException. Returns o's id, or null if o could not be
     * saved.
     */
    public Object addToList(Class c, String id,Class oc, Class kc, Object o, Object k, boolean uniqueKey, Object host, int index, boolean newIndex)
    {
        if(!this.isOpen() && !this.open()) return null;
        String tname = getListId(c,id,host);
        Object io = null;
        aquireMainLock();
        try
        {
            PerformanceTimer _pt = new PerformanceTimer();
            try
            {
                this.logger.entering(this.getClass().getName(), "addToList");

                fireOPSChanged(OperationalState.SAVE,host);
                
                if ( k != null ) if ( cfMapper.isBasicType(k.getClass()) == null )
                    throw new RuntimeException("key musst be of basic type");
                prepareListTable(tname,oc,kc,uniqueKey);
                
                // check if an update is nessessary
                io = persist(o);
                String cn = o.getClass().getName();
                if ( io == null ) return null;
                boolean doUpdate=false;
                try
                {
                    PreparedStatement st = null;
                    String u_cn = null;
                    Object ident = null;
                    if ( ( uniqueKey && index < 0 ) || ( index >= 0 && !newIndex ) )
                    {
                        if ( index >= 0 ) 
                        {
                            st = this.getStatement("select * from "+tname+" where a_order=?");
                            st.setObject(1, new Integer(index));
                        }
                        else
                        {
                            st = this.getStatement("select * from "+tname+" where a_key=?");
                            st.setObject(1, k);
                        }
                        PerformanceTimer _mapt = new PerformanceTimer();
                        ResultSet rs = st.executeQuery();
                        this.ma.addValue(_mapt);
                        
                        if ( rs.next() )
                        {
                            doUpdate=true;
                            u_cn = rs.getString("cn_item");
                            ident = rs.getObject("a_item");
                            // A second row for the same slot or key throws, and the rollback below
                            // undoes the list change.
                            if ( rs.next() )
                                throw new RuntimeException("Persistence Manager: Duplicate item in list "+tname+" .");
                        }
                        rs.close();
                        st.close();
                    }
                    // at this point we have the ident
                    if ( doUpdate )
                    {
                        if ( index >= 0 )
                        {
                            st = this.getStatement("update "+tname+" set a_item=?,cn_item=? where a_order=?");
                            st.setObject(1, io);
                            st.setObject(2, cn);
                            st.setObject(3, new Integer(index));
                        }
                        else
                        {
                            st = this.getStatement("update "+tname+" set a_item=?,cn_item=? where a_key=?");
                            st.setObject(1, io);
                            st.setObject(2, cn);
                            st.setObject(3, k);
                        }
                        PerformanceTimer _mapt = new PerformanceTimer();
                        st.execute();
                        this.ma.addValue(_mapt);
                        st.close();
                        
                        // The replaced item is deleted only when the list's value class has no
                        // unique field, so such items belong to this list alone.
                        if ( cfMapper.getUniqueField(oc) == null )
                            unpersist(u_cn, ident, true);
                    }
                    else
                    {
                        int lastIndex=-1;
                        // An empty table leaves lastIndex at -1, so the first appended row gets
                        // order 0.
                        st = this.getStatement("select a_order from "+tname+" order by a_order desc");
                        ResultSet rs = st.executeQuery();
                        if ( rs.next() && rs.getMetaData().getColumnCount() > 0 )
                        {
                            lastIndex = rs.getInt(1);
                        }
                        rs.close();
                        st.close();
                        
                        if ( newIndex && index >= 0 )
                        {
                            if ( index > lastIndex + 1 ) throw new IndexOutOfBoundsException();
                            st = this.getStatement("update "+tname+" set a_order=a_order+1 where a_order>=?");
                            st.setInt(1, index);
                            st.execute();
                            st.close();
                        }
                        
                        st = this.getStatement("insert into "+tname+"(a_key,a_item,cn_item,a_order) values(?,?,?,?)");
                        // A null key is tried as SQL null, then as an empty string, then as 0.
                        if ( k == null )
                        {
                            try
                            {
                                st.setObject(1, k);
                            }
                            catch (SQLException e)
                            {
                                try
                                {
                                    st.setObject(1,"");
                                }
                                catch (SQLException e2)
                                {
                                    st.setObject(1,new Integer(0));
                                }
                            }
                        }
                        else
                            st.setObject(1, k);
                        st.setObject(2, io);
                        st.setObject(3, cn);
                        st.setInt(4, index < 0?( lastIndex + 1 ):index);
                        PerformanceTimer _mapt = new PerformanceTimer();
                        st.execute();
                        this.ma.addValue(_mapt);
                        st.close();
                    }   
                }
                catch (SQLException e)
                {
                    try
                    {
                        connection.rollback();
                    }
                    catch (SQLException e1)
                    {
                        throw new RuntimeException(e1);
                    }
                    throw new RuntimeException(e);
                }
            }
            finally
            {
                this.printDbg("called addToList() for "+oc.getName(),_pt);
                fireOPSChanged(OperationalState.IDLE,null);
                try
                {
                    connection.commit();
                }
                catch (SQLException e)
                {
                    throw new RuntimeException(e);
                }
                this.logger.exiting(this.getClass().getName(), "addToList");
            }
        }
        finally
        {
            lock.unlock();;
        }
        // update interface
        this.markTableAsDirty(tname);
        return io;
    }
    public String getListId(Class c,String id, Object host)
    {
        return this.getListId(c, id, host, false);
    }
    /**
     * Builds the list's table id from ":" and id, with the host's class name and unique value in
     * front when a host is given. For example, host class Order with id 7 and list "lines" gives
     * ":Order:7:lines", using the full class name. A host without a unique field, or with a null
     * value, uses "default", so all such hosts of one class share one table. raw prefixes c's
     * class name; otherwise the encoder maps the id.
     */
    public String getListId(Class c,String id, Object host, boolean raw)
    {
        if ( host != null )
        {
            String hcn = host.getClass().getName();
            Field uf=null;
            aquireMainLock();
            try
            {
                uf = cfMapper.getUniqueField(host.getClass());
            }
            finally
            {
                lock.unlock();;
            }
            String hid = "default";
            if ( uf != null )
            {
                try
                {
                    uf.setAccessible(true);
                    hid = uf.get(host).toString();
                }
                catch ( NullPointerException e )
                {
                    // a host without id keeps the default id
                }
                catch (IllegalArgumentException e)
                {
                    e.printStackTrace();
                }
                catch (IllegalAccessException e)
                {
                    e.printStackTrace();
                }
            }
            id = hcn+":"+hid+":"+id;
        }
        id = ":"+id;
        if ( raw )
        {
            return c.getName()+id;
        }
        return cnEncoder.encode(c, id);
    }

    /**
     * Creates the list table once per connection, or alters an existing one to match. Its columns
     * are a_key, with the key type or the item id type when there is no key class; a_item, typed
     * by the stored class's unique field, its implementation key or the mapper default; cn_item;
     * and a_order. uniqueKey makes a_key the primary key. The table name and column list fill the
     * %%tname%% and %%vars%% slots of the connection's createtable command.
     */
    protected void prepareListTable(String tname, Class o, Class k, boolean uniqueKey)
    {
        if ( this.tableCache.contains(tname) ) return;
        this.logger.entering(this.getClass().getName(), "prepareListTable");

        Map<String,String> scheme = new HashMap<String, String>();
        
        String crtcmd = this.dbConnection.getSpecialCommands().get("createtable"); 
        StringBuilder qry;

        Field uf = cfMapper.getUniqueField(o);
        String sufType=null;
        if ( uf == null )
        {
            if ( cfMapper.getImplementationKey(o) != null )
            {
                sufType = cfMapper.isBasicType(cfMapper.getImplementationKey(o));
                if ( sufType == null ) throw new RuntimeException("Implementation key needs to be of basic type.");
            }
            else
                    sufType = cfMapper.getDefaultType();
        }
        else
            sufType = cfMapper.isBasicType(uf.getType());
        qry = new StringBuilder("");
        qry.append("a_key ");
        if ( k == null )
        {
            qry.append(sufType);

            scheme.put("a_key", sufType);
        }
        else 
        {
            if ( cfMapper.isBasicType(k) == null ) throw new RuntimeException("Key object needs to be of basic type.");
            qry.append(cfMapper.isBasicType(k));

            scheme.put("a_key", cfMapper.isBasicType(k));
        }
        if ( uniqueKey ) qry.append(" PRIMARY KEY");
        qry.append(",");
        qry.append("a_item ");
        qry.append(sufType);

        scheme.put("a_item", sufType);
        
        // set map or any other support 
        qry.append(",cn_item ");
        qry.append(cfMapper.getClassNameFieldType());
        scheme.put("cn_item", cfMapper.getClassNameFieldType());
        
        {
            qry.append(",a_order "+ cfMapper.getDefaultType());
            scheme.put("a_order", cfMapper.getDefaultType());
        }
            
        try
        {
            if ( !this.checkTableAlternation(tname, scheme) )
            {
                try
                {
                    PreparedStatement st = this.getStatement(crtcmd.replaceAll("\\%\\%tname\\%\\%", tname).replaceAll("\\%\\%vars\\%\\%", qry.toString()));
                    PerformanceTimer _mapt = new PerformanceTimer();
                    st.execute();
                    this.ma.addValue(_mapt);
                    st.close();
                }
                catch (SQLException e)
                {
                    // The connection decides whether a create failure is tolerated; if not, the
                    // transaction is rolled back and the error rethrown.
                    if ( !this.dbConnection.handleCreateTableException(e) ) throw e;
                }
            }
        }
        catch (SQLException e)
        {
            try
            {
                connection.rollback();
            }
            catch (SQLException e1)
            {
                throw new RuntimeException(e1);
            }
            throw new RuntimeException(e);
        }
        finally
        {
            try
            {
                this.connection.commit();
            }
            catch (SQLException e)
            {
                throw new RuntimeException(e);
            }
            this.logger.exiting(this.getClass().getName(), "prepareListTable");
        }
        // The table is recorded only after creation or alteration went through.
        this.tableCache.add(tname);
    }
    @SuppressWarnings("unused")
    protected void prepareTable(Class c, Object o)
    {
        String tname = cnEncoder.encode(c);

        if ( tname.equals("tb8ba81adfb163a1b4744fbdffe8f3946e4f1c48") )
        {
            int i = 0;
        }
        
        // Creates or alters c's table once per connection. It has an id primary key when c has no
        // unique field, an a_<field> column for each mapped field, and a cn_<field> column for
        // each reference field. The unique field becomes the primary key only when its key is
        // auto-assigned, and autoincrement text is added only when the database generates keys.
        // Basic types get id and a_value and no scheme, so checkTableAlternation returns false and
        // creation is attempted.
        if ( this.tableCache.contains(tname) ) return;
        Map<String,String> scheme = new HashMap<String, String>();
        
        String autoinc = this.dbConnection.getSpecialCommands().get("autoincrement");
        String crtcmd = this.dbConnection.getSpecialCommands().get("createtable");
        StringBuilder qry;
        try
        {
            this.logger.entering(this.getClass().getName(), "prepareTable");
    
            qry = new StringBuilder("");
            
            if ( cfMapper.isBasicType(c) == null )
            {
                // get map 
                Map<String,String> fieldMap = cfMapper.getSQLFieldMap(c, o);
                Map<Field,Boolean> dmap = cfMapper.getDistributionMap(c, o);
                
                boolean first=true;

                // create unique id field
                if ( cfMapper.getUniqueField(c) == null )
                {
                    qry.append("id ");
                    qry.append(cfMapper.getDefaultType());
                    
                    qry.append(" PRIMARY KEY"+(dbGeneratedKeys?" "+autoinc:""));
                    scheme.put("id", cfMapper.getDefaultType());
                    
                    first=false;
                }
                for (String field: fieldMap.keySet())
                {
                    if ( !first ) qry.append(",");
                    first = false;
                    
                    qry.append("a_");
                    qry.append(field);
                    qry.append(" ");
                    qry.append(fieldMap.get(field));

                    scheme.put("a_"+field, fieldMap.get(field));
                    
                    // create primary key
                    if 
                    (
                        cfMapper.getUniqueField(c) != null 
                        && field.equals(cfMapper.getUniqueField(c).getName())
                        && cfMapper.isKeyAutoAssigned(c)
                    )
                    {
                        qry.append(" PRIMARY KEY"+(dbGeneratedKeys?" "+autoinc:""));
                    }
                }
                
                // add internal id field for class recovery
                for (Field f:dmap.keySet())
                {
                    if ( dmap.get(f) ) continue;
                    if ( !first ) qry.append(",");
                    first = false;
                    qry.append("cn_"+f.getName()+" "+cfMapper.getClassNameFieldType());
                    scheme.put("cn_"+f.getName(), cfMapper.getClassNameFieldType());
                }
            }
            else
            {

                qry.append("id ");
                qry.append(cfMapper.getDefaultType());

                qry.append(" PRIMARY KEY"+(dbGeneratedKeys?" "+autoinc:""));
                qry.append(",a_value ");
                qry.append(cfMapper.isBasicType(c));
            }

            if ( !this.checkTableAlternation(tname, scheme) )
            {
                try
                {
                    PreparedStatement st = this.getStatement(crtcmd.replaceAll("\\%\\%tname\\%\\%", tname).replaceAll("\\%\\%vars\\%\\%", qry.toString()));
                    PerformanceTimer _mapt = new PerformanceTimer();
                    st.execute();
                    this.ma.addValue(_mapt);
                    st.close();
                }
                catch (SQLException e)
                {
                    if ( !this.dbConnection.handleCreateTableException(e) )
                    {
                        throw e;
                    }
                }
            }
        }
        catch (SQLException e)
        {
            try
            {
                connection.rollback();
            }
            catch (SQLException e1)
            {
                throw new RuntimeException(e1);
            }
            throw new RuntimeException(e);
        }
        finally
        {
            try
            {
                this.connection.commit();
            }
            catch (SQLException e)
            {
                throw new RuntimeException(e);
            }
            this.logger.exiting(this.getClass().getName(), "prepareTable");
        }
        
        this.tableCache.add(tname);
    }
    /**
     * Returns false when scheme is empty or the table reports no columns, which tells the caller
     * to create it. Otherwise it adds missing columns, drops extra ones and modifies retyped ones,
     * each in its own committed statement, and returns true. Types are compared lower-cased,
     * without the first parenthesized part and without " unicode", so "varchar(40)" equals
     * "VARCHAR(255)".
     */
    private boolean checkTableAlternation(String tname, Map<String,String> scheme)
    {
        if ( scheme == null || scheme.size() < 1 ) return false;
        try
        {
            Statement st = this.getSimpleStatement();
            Map<String, String> columns = this.dbConnection.getTableColumns(st,tname);
            st.close();
            // Column names are compared ignoring case, as databases such as Derby report them
            // upper-case.
            Map<String, String> oldScheme = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            if ( columns != null ) oldScheme.putAll(columns);
            Map<String, String> wanted = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            wanted.putAll(scheme);
            
            Map<String,String> added = new HashMap<String, String>();
            Map<String, String> removed = new HashMap<String, String>();
            Map<String, String> changed = new HashMap<String, String>();
         
            if( oldScheme.size() < 1 ) return false;

            String odt,ndt;
            for (String field : scheme.keySet()) 
            {
                if ( !oldScheme.containsKey(field) )
                {
                    added.put(field, scheme.get(field));
                    continue;
                }
                odt = oldScheme.get(field).toLowerCase();
                ndt = scheme.get(field).toLowerCase();
                // remove length indicator
                odt = odt.replaceFirst("\\(.*\\)", "");
                ndt = ndt.replaceFirst("\\(.*\\)", "");
                // wildcard analysis
                odt = odt.replace(" unicode", "");
                ndt = ndt.replace(" unicode", "");
                if ( !odt.equals(ndt) )
                {
                    changed.put(field, scheme.get(field));
                }
            }
            for (String field : oldScheme.keySet()) 
            {
                if ( !wanted.containsKey(field) )
                {
                    removed.put(field, oldScheme.get(field));
                }
            }
            if ( added.size() > 0 || removed.size() > 0 || changed.size() > 0 )
            {
                OperationalState _lastOp = this.lastOperation;
                Object _lastObj = this.lastOperationalObject;
                // The operation state shows ALTER during the changes and is restored afterwards,
                // even on failure.
                fireOPSChanged(OperationalState.ALTER,null);
                
                try
                {

                    this.printWarn("Table change detected: "+added.size()+" added, "+removed.size()+" removed "+changed.size()+" changed.");
                    String type;
                    for (String field : added.keySet()) 
                    {
                        type = added.get(field);
                        st = this.getSimpleStatement();
                        try
                        {
                            PerformanceTimer _mapt = new PerformanceTimer();
                            st.execute("alter table "+tname+" add "+field+" "+type);
                            this.ma.addValue(_mapt);
                        }
                        catch (SQLException e)
                        {
                            // A failed alteration rolls back and throws; the finally block still
                            // closes the statement and commits.
                            this.connection.rollback();
                            throw new RuntimeException("Field "+field+" was added. Couldn't change table.\nTable modification failed with message:\n"+e.getMessage());
                        }
                        finally
                        {
                            st.close();
                            this.connection.commit();
                        }
                    }
                    for (String field : removed.keySet()) 
                    {
                        type = removed.get(field);
                        st = this.getSimpleStatement();
                        try
                        {
                            PerformanceTimer _mapt = new PerformanceTimer();
                            st.execute("alter table "+tname+" drop column "+field);
                            this.ma.addValue(_mapt);
                        }
                        catch (SQLException e)
                        {
                            this.connection.rollback();
                            throw new RuntimeException("Field "+field+" was removed. Couldn't change table.\nTable modification failed with message:\n"+e.getMessage()+"\nNote SQLite doesn't support this operation." +
                                    "use another database driver or drop/reinitialize this table ("+tname+").");
                        }
                        finally
                        {
                            st.close();
                            this.connection.commit();
                        }
                    }
                    for (String field : changed.keySet()) 
                    {
                        String cmd = this.dbConnection.getSpecialCommands().get("altermodify");
                        // When the connection defines no "altermodify" command, "modify column" is
                        // used.
                        cmd = cmd==null?"modify column":cmd;
                        type = changed.get(field);
                        st = this.getSimpleStatement();
                        try
                        {
                            PerformanceTimer _mapt = new PerformanceTimer();
                            st.execute("alter table "+tname+" "+cmd+" "+field+" "+type);
                            this.ma.addValue(_mapt);
                        }
                        catch (SQLException e)
                        {
                            this.connection.rollback();
                            throw new RuntimeException("Type of column "+field+" changed.\nTable modification failed with message:\n"+e.getMessage()+"\nNote SQLite doesn't support this operation." +
                                    "use another database driver or drop/reinitialize this table ("+tname+").");
                        }
                        finally
                        {
                            st.close();
                            this.connection.commit();
                        }
                    }
    
                    return true;
                }
                finally
                {
                    fireOPSChanged(_lastOp,_lastObj);
                }
            }
            // table exists and is unchanged
            return true;
        }
        catch (SQLException e)
        {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Waits lockTimeout ms per attempt and keeps retrying, printing a warning each time. Only the
     * worker thread gives up: it throws, so its current pass is abandoned instead of stalling. The
     * worker is recognized by the current value of MODIFICATION_TRIGGER_WORKER_THREAD_NAME, which
     * is why that name must not change after the worker starts. If interrupted, it prints the
     * trace and returns without the lock.
     */
    public void aquireMainLock()
    {
        try
        {
            while ( !this.lock.tryLock(lockTimeout,TimeUnit.MILLISECONDS) )
            {
                if ( Thread.currentThread().getName().equals(MODIFICATION_TRIGGER_WORKER_THREAD_NAME) )
                {
                    System.err.println("Warning: Deadlock detected -> Fallback");
                    throw new RuntimeException("Deadlock Fallback");
                }
                System.err.println("Warning: Deadlock detected");
                
                Thread.sleep(20);
                
            }
        }
        catch (InterruptedException e)
        {
            // error logging
            e.printStackTrace();
        }
    }
    /**
     * Pairs with aquireMainLock; most methods here call lock.unlock directly instead.
     */
    public void releaseMainLock()
    {
        this.lock.unlock();
    }
    
    
    /**
     * set or disable a database connection. null to disable.
     * @param dbc the connection to set
     */
    public void setDatabaseConnection(DatabaseConnection dbc)
    {
        // Listeners are warned only if a connection was set. The old connection is then closed
        // under the lock, and the new one is stored, handed to the mapper and saved, with
        // ignoreOpen cleared; nothing is opened. The connection state event and both datasource
        // rounds follow outside the lock.
        DatabaseConnection old = this.dbConnection;
        if ( old != null ) this.fireOnDSChange();
        aquireMainLock();
        try
        {
            this.close();
            this.dbConnection = dbc;
            this.ignoreOpen = false;
            if ( dbc != null ) if ( cfMapper != null ) this.cfMapper.setDataseConnection(dbc);
            this.saveConnections();
        }
        finally
        {
            lock.unlock();;
        }

        if ( dbc != null )  this.fireCSChanged(ConnectionState.DISCONNECTED);
        else this.fireCSChanged(ConnectionState.NO_CONNECTION_SET);
        
        if ( old != null || dbc != null ) this.fireDSChanged();
        
    }
    /**
     * get the currently selected database connection class
     * @return the currently selected class or null if nothing set
     */
    public DatabaseConnection getDatabaseConnection()
    {
        return this.dbConnection;
    }
    
	/**
	 * get a new statement for database operations on the selected database.
	 * don't use this method unless you really want to go for raw operation. This method requires
	 * you to close the statement after use.
	 * @param sql the sql the statement initialized with
	 * @param args see PreparedStatement.RETURN_GENERATED_KEYS or similiar arguments for statement generation.
	 * @return a new PreparedStatement object
	 * @throws SQLException
	 */
    public PreparedStatement getStatement(String sql, int args) throws SQLException
    {
	    // The statement is also kept in _statement; the caller closes it.
	    this._statement = this.connection.prepareStatement(sql,args);
		return (PreparedStatement)this._statement;
	}
    public PreparedStatement getStatement(String sql) throws SQLException
    {
        this._statement = this.connection.prepareStatement(sql);
        return (PreparedStatement)this._statement;
    }
	/**
	 * returns a simple statement object to execute sql.
	 * dont use this method unless you really need it.
	 * @return the created Statement
	 */
	public Statement getSimpleStatement() throws SQLException 
    {
	    this._statement = this.connection.createStatement();
	    return this._statement;
	}
    public Set<String> getTableCache()
    {
        return Collections.unmodifiableSet(this.tableCache);
    }
    public Map<String,Object> getObjectCache()
    {
        return Collections.unmodifiableMap(this.cache);
    }
    public List<DatabaseConnectionTemplate> getConnectionTemplates()
    {
        return this.connectionTemplates;
    }
    public List<DatabaseConnection> getConnections()
    {
        return Collections.unmodifiableList(this.connections);
    }
    public boolean addDBCListener(DatabaseConnectionListener dbcl)
    {
        if ( this.connectionsListener.contains(dbcl) ) return false;
        this.connectionsListener.add(dbcl);
        return true;
    }
    public void removeDBCListener(DatabaseConnectionListener dbcl)
    {
        this.connectionsListener.remove(dbcl);
    }
    public void fireDBCUpdate()
    {
        for (Iterator<DatabaseConnectionListener> it = this.connectionsListener.iterator();it.hasNext();)
        {
            it.next().DatabaseConnectionUpdate();
        }
    }
    /**
     * A connection equal to one already registered is rejected; otherwise the list is saved to
     * preferences and listeners are told.
     */
    public boolean registerConnection(DatabaseConnection dbc)
    {
        if ( this.connections.contains(dbc) ) return false;
        this.connections.add(dbc);
        this.saveConnections();
        this.fireDBCUpdate();
        return true;
    }
    public void unregisterConnection(DatabaseConnection dbc)
    {
        if ( !this.connections.contains(dbc) ) return;
        // Removing the selected connection first clears the selection, which closes the
        // connection.
        if ( this.dbConnection == dbc )
        {
            this.setDatabaseConnection(null);
            this.close();
        }
        this.connections.remove(dbc);
        this.saveConnections();
        this.fireDBCUpdate();
    }
    /**
     * Reads the entries pm.connection.1., pm.connection.2. and so on until one has no "default"
     * key. Each entry gives a class name and name/value pairs under data.1., data.2. and so on,
     * passed to recover. The entry whose default is "true" becomes current; entries that exist but
     * have no default leave no connection selected. With no entries at all, the default connection
     * is added and selected. The list is written back at the end.
     */
    public void loadConnections()
    {
        this.close();
        PreferenceStorage prf = Shop.getPreferenceStorage();
        DatabaseConnection rt,defDBC=null;
        boolean isdef,found=false;

        // get connections
        int i = 0;
        while ( true  )
        {
            i++;
            
            String prefix = "pm.connection."+i+".";
            if ( prf.loadString(prefix+"default") == null )
            {
                if ( !found )
                {
                    this.connections.add(DefaultDatabaseConnection.getInstance());
                    this.setDatabaseConnection(DefaultDatabaseConnection.getInstance());
                }
                else
                    this.setDatabaseConnection(defDBC);
                this.saveConnections();
                return;
            }
            isdef = Boolean.parseBoolean(prf.loadString(prefix+"default"));
            String cn = prf.loadString(prefix+"classname");
            
            prefix += "data.";
            Map<String,String> data = new HashMap<String,String>();
            int j = 0;
            while ( true )
            {
                j++;
                
                if ( prf.loadString(prefix+j+".name") == null ) break;
                data.put(prf.loadString(prefix+j+".name"),prf.loadString(prefix+j+".value"));
            }
            Class c = null;
            try 
            {
                this.logger.log(Level.CONFIG, "loading db-con named: "+cn);
            	c = Class.forName(cn);
            }
            catch (ClassNotFoundException e)
            {
                throw new RuntimeException("Could not load DatabaseConnection class");
            }
            rt=null;
            try
            {
                // The first declared constructor is called with no arguments, so it must take
                // none.
                Constructor ctor = c.getDeclaredConstructors()[0];
                ctor.setAccessible(true);
                rt = (DatabaseConnection)ctor.newInstance();
            }
            catch (InstantiationException e)
            {
                throw new RuntimeException("Database connection could not be instatiated. sure you defined a zero-argument constructor for "+cn+" ?");
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }
            catch (InvocationTargetException e)
            {
                e.printStackTrace();
            } 
            rt.recover(data);
            this.connections.add(rt);
            // set as default
            if( isdef ) defDBC = rt;
            found=true;
        }
    }
    /**
     * Deletes the stored entries by walking the same numbering until a gap, then writes the
     * current list from 1, marking the selected connection as default. Data pairs with null values
     * are skipped without leaving gaps in the numbering, so loadConnections reads them all back.
     * The main lock is held while preferences change.
     */
    public void saveConnections()
    {

        aquireMainLock();
        try
        {
            PreferenceStorage prf = Shop.getPreferenceStorage();
            int i = 0;
            String prefix;
            while ( true  )
            {
                i++;
                prefix = "pm.connection."+i+".";
                if ( prf.loadString(prefix+"default") == null ) 
                {
                    break;
                }
                prf.remove(prefix+"default");
                prf.remove(prefix+"classname");
                prefix += "data.";
                int j=0;
                while( true )
                {
                    j++;
                    if( prf.loadString(prefix+j+".name") == null ) 
                    {
                        break;
                    }
                    prf.remove(prefix+j+".name");
                    prf.remove(prefix+j+".value");
                }
            }
            
            i=0;
            Map<String,String> data;
            for (Iterator<DatabaseConnection> it = this.connections.iterator();it.hasNext();)
            {
                i++;
                DatabaseConnection dbc = it.next();
                boolean isdef = dbc == this.getDatabaseConnection(); 
                prefix = "pm.connection."+i+".";
                prf.save(prefix+"default", new Boolean(isdef).toString());
                prf.save(prefix+"classname", dbc.getClass().getName());
                // write data
                data = dbc.save();
                // A connection whose save returns null is stored with only its default flag and
                // class name.
                if ( data == null ) continue;

                prefix += "data.";
                int j=0;
                for (Iterator<String> it1 = data.keySet().iterator();it1.hasNext();)
                {
                    String key = it1.next();
                    if ( data.get(key) == null ) continue;
                    j++;
                    prf.save(prefix+j+".name", key);
                    prf.save(prefix+j+".value",data.get(key));
                }
            }
        }
        finally
        {
            lock.unlock();;
        }
        
        this.fireDBCUpdate();
    }
    /**
     * Allows one logon per sales point, compared by identity; the same user may be logged on at
     * several sales points. Returns false for null arguments or a sales point that is already
     * taken.
     */
    public boolean logonUser(User user, SalesPoint sp)
    {
        if ( user == null || sp == null ) return false;
        for (Iterator<LogonInformation> i = this.logonInformations.iterator(); i.hasNext();)
        {
            LogonInformation li =  i.next();
            if ( li.salesPoint == sp ) return false;
        }
        this.logonInformations.add(new LogonInformation(user,sp));
        user.fireUserDataChanged();
        return true;
    }
    /**
     * Removes the logon at this sales point, if any, and notifies that user.
     */
    public void logoffUser(SalesPoint sp)
    {
        if ( sp == null ) return;
        User user = null;
        for (Iterator<LogonInformation> i = this.logonInformations.iterator(); i.hasNext();)
        {
            LogonInformation li =  i.next();
            if ( li.salesPoint == sp )
            {
                user = li.getUser();
                i.remove();
                break;
            }
        }
        if( user != null)
            user.fireUserDataChanged();
    }
    /**
     * Returns a read-only snapshot of the given user's sessions, matched by identity; null yields
     * null.
     */
    public List<LogonInformation> getUserSessions(User user)
    {
        if ( user == null ) return null;
        List<LogonInformation> rt = new ArrayList<LogonInformation>();
        for (Iterator<LogonInformation> i = this.logonInformations.iterator(); i.hasNext();)
        {
            LogonInformation li =  i.next();
            if ( li.user == user )
                rt.add(li);
        }
        return Collections.unmodifiableList(rt);
    }
    public List<LogonInformation> getUserSessions()
    {
        // This is a read-only view of the live list, so it reflects later logons and logoffs.
        return Collections.unmodifiableList(this.logonInformations);
    }
    /**
     * Any previous shop's row is deleted before the new instance replaces it. The new row is
     * stored now only when connected; otherwise open stores it once a connection exists.
     */
    public void registerShop(Shop shop)
    {
        this.unregisterShop();
        synchronized (this.cncLock)
        {
            this.localShopInstance = new ShopInstance(shop);
            // do database work only when connected
            if ( this.isOpen() )
            {
                this.localShopInstance.update();
                this.persist(this.localShopInstance);
            }
        }
        
    }
    public void unregisterShop()
    {
        synchronized (this.cncLock)
        {
            // The row is deleted only while connected; the reference is dropped in either case.
            if ( this.localShopInstance != null && isOpen() )
            {
                this.unpersist(this.localShopInstance.getClass(), this.localShopInstance.id);
            }
            this.localShopInstance = null;
        }
    }
    /**
     * tableid is the raw table id; the worker encodes it with encodeRaw to compare it with
     * entries. A listener list is created on first use, and null arguments or a listener already
     * attached return false.
     */
    public boolean attachExternalModificationListener(String tableid, ExternalModificationListener eml)
    {
        if ( tableid == null || eml == null ) return false;
        if ( !this.externalModificationListeners.containsKey(tableid) )
        {
            this.externalModificationListeners.put(tableid, new ArrayList<ExternalModificationListener>());
        }
        List<ExternalModificationListener> listeners = this.externalModificationListeners.get(tableid);
        if ( listeners.contains(eml) ) return false;
        listeners.add(eml);
        return true;
    }
    public void dettachExternalModificationListener(String tableid, ExternalModificationListener eml)
    {
        // An unknown table or listener is ignored, and a list that becomes empty stays in the map.
        if ( tableid == null || eml == null ) return;
        if ( !this.externalModificationListeners.containsKey(tableid) )
        {
            return;
        }
        List<ExternalModificationListener> listeners = this.externalModificationListeners.get(tableid);
        listeners.remove(eml);
    }
    private void printWarn(String msg)
    {
        this.logger.log(Level.WARNING, msg);
    }
    private void printDbg(String msg)
    {
        this.printDbg(msg,null);
    }
    /**
     * Stops the timer and appends the elapsed time in milliseconds with two decimals, for example
     * 1,234,567 ns gives " [1.23 ms]", followed by the object cache size; the text is logged at
     * FINE.
     */
    private void printDbg(String msg, PerformanceTimer pt)
    {
        if ( pt != null )
        {
            pt.stop();
            msg += String.format(" [%.2f ms]", pt.getTime()/1000.0/1000.0);
        }
        msg += " (cache: "+this.cache.size()+" items)";
        this.logger.log(Level.FINE,msg);
    }

    /**
     * Any bound property change saves the whole source object with its own commit, not just the
     * changed property.
     */
    public void propertyChange(PropertyChangeEvent evt) 
    {
        this.printDbg("Update in Object "+evt.getSource()+" of class "+evt.getSource().getClass());
        this.persist(evt.getSource());
    } 
}
