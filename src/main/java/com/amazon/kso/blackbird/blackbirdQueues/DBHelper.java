/*
 * Saves the queue manager's in-memory priority queues and parking queue to SQLite and restores
 * them. The constructor opens a writable database and makes sure the parking table exists, plus
 * one table for each priority other than ZERO. loadQueues reads each priority table into the
 * manager's existing queue, then rebuilds the parking map from the parked rows.
 * handlePeriodicDBUpdate rewrites all tables once the configured interval has passed, and each
 * save empties a table and reinserts every in-memory item inside one transaction. Events are
 * stored as serialized JSON and decoded on load, and each load and save returns early with a
 * warning when the database is null or closed.
 */
package com.amazon.kso.blackbird.blackbirdQueues;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueManager.PRIORITY;
import com.amazon.kso.blackbird.cache.SQLiteDatabaseOpenHelper;
import com.amazon.kso.blackbird.clientEvents.handlers.reporting.BaseReportingHandler;
import com.amazon.kso.blackbird.jsEventsTracking.EligibleEvent;
import com.amazon.kso.blackbird.json.BlackbirdJsonProcessor;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.metrics.Metrics;
import com.amazon.kso.blackbird.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.io.IOUtils;

/**
 * Kept as one static instance that getInstance creates on first use and setDBHelper can replace.
 */
public class DBHelper {

    private static final Logger log = new Logger("kso. " + Utils.getSimpleNameFromClassName(DBHelper.class.getName()));
    /**
     * Shared by every caller of getInstance; set lazily there or directly through setDBHelper.
     */
    private static DBHelper instance = null;

    private final SQLiteDatabase database;

    /**
     * Starts at construction time, so the first periodic save can only happen after one full
     * interval has passed since this object was built.
     */
    private long lastDBUpdateTimeInMs = System.currentTimeMillis();

    /**
     * Supplies the priority queue map, the reporting handler selector and event priorities used
     * while loading and saving.
     */
    private BlackbirdQueueManager blackbirdQueueManager;

    private DBHelper(final Context context, final BlackbirdQueueManager blackbirdQueueManager) {
        database = SQLiteDatabaseOpenHelper.getInstance(context).getDatabaseForWriting();

        // Make sure priority queue tables have been created
        final ArrayList<Integer> priorityList = new ArrayList<>();
        // Uses the same ZERO filter as loadPriorityQueues and savePriorityQueues, so a table
        // exists for every priority those methods touch.
        for (final PRIORITY priority : PRIORITY.values()) {
            if (!PRIORITY.ZERO.equals(priority)) {
                priorityList.add(priority.getPriority());
            }
        }
        SQLiteDatabaseOpenHelper.createPriorityQueueTables(database, priorityList);

        SQLiteDatabaseOpenHelper.createParkingQueueTables(database);
        this.blackbirdQueueManager = blackbirdQueueManager;
    }

    /**
     * Deletes every row, because the where clause is null; saveParkingQueue calls it inside its
     * transaction so the delete and the reinserts commit or roll back together.
     */
    private void clearParkingQueueFromDB() {
        if (isDatabaseClosed()) {
            log.warn("clearParkingQueueFromDB", "Database Closed: attempted to clear priority queue on a closed DB");
            return;
        }

        database.delete(ParkingQueueDBEntry.TABLE_NAME, null, null);
    }

    /**
     * Empties the whole table for one priority; savePriorityQueue calls it inside its transaction,
     * like the parking clear.
     */
    private void clearPriorityQueueFromDB(final PRIORITY priority) {
        if (isDatabaseClosed()) {
            log.warn("clearPriorityQueueFromDB", "Database Closed: attempted to clear priority queue on a closed DB");
            return;
        }

        database.delete(PriorityQueueDBEntry.getPriorityQueueTableName(priority), null, null);
    }
    public static DBHelper getInstance(final Context context, final BlackbirdQueueManager blackbirdQueueManager) {

        // Parameters are only used on the first call
        return (null == instance) ? (instance = new DBHelper(context, blackbirdQueueManager)) : instance;
    }

    /**
     * Reads the hash column of the row the cursor is currently on, so the cursor must already be
     * positioned by moveToNext.
     */
    private String getParkingHashFromCursor(final Cursor queueCursor) {
        final String resultJson;
        final String resultColumnName = ParkingQueueDBEntry.COLUMN_HASH_STRING;

        final int resultColumnIndex = queueCursor.getColumnIndex(resultColumnName);
        resultJson = queueCursor.getString(resultColumnIndex);

        return resultJson;
    }

    /**
     * Deserializes the event blob of the current row. IOException and IllegalStateException are
     * logged and rethrown, so the caller decides what to do. The load loops skip a row on
     * IOException, but the unchecked IllegalStateException escapes the loop and ends the whole
     * load.
     */
    private BlackbirdQueueEvent getQueueEventFromCursor(final Cursor queueCursor) throws IOException {
        BlackbirdQueueEvent blackbirdQueueEvent = null;

        try {
            final String resultColumnName = ParkingQueueDBEntry.COLUMN_BLACKBIRD_QUEUE_EVENT;

            final int resultColumnIndex = queueCursor.getColumnIndex(resultColumnName);
            final byte[] blackbirdQueueEventBytes = queueCursor.getBlob(resultColumnIndex);

            blackbirdQueueEvent = BlackbirdJsonProcessor.deserializeBlackbirdQueueEvent(blackbirdQueueEventBytes);
        }
        catch(IllegalStateException | IOException ex) {
            log.error("getQueueEventFromCursor","Exception in getQueueEventFromCursor " + ex.toString());
            throw ex;
        }

        return blackbirdQueueEvent;
    }

    /**
     * Serializes one event and inserts it as a row in that priority's table. A serialization
     * IOException is counted as an SQL_ERROR metric and logged, and that event is left out while
     * the rest of the save goes on. A null event is logged and not inserted.
     */
    private void insertEvent(final BlackbirdQueueEvent blackbirdQueueEvent,
                             final PRIORITY priority) {
        if (null != blackbirdQueueEvent) {
            final ContentValues eventForInsert = new ContentValues(1);

            try {
                eventForInsert.put(PriorityQueueDBEntry.COLUMN_BLACKBIRD_QUEUE_EVENT, BlackbirdJsonProcessor.writeJson(blackbirdQueueEvent));

                database.insert(PriorityQueueDBEntry.getPriorityQueueTableName(priority), null, eventForInsert);
            }
            catch (final IOException ioe) {
                BlackbirdMetrics.Blackbird.recordCounterMetrics(BlackbirdMetrics.Blackbird.SQL_ERROR, new String[]{"DBHelperInsertEvent", priority.toString(), "database_IO_Exception"});
                log.error("insertEvent", "IOException in insertEvent " + ioe.toString(), ioe);
            }
        }
        else {
            log.error("insertEvent", "Attempted to write null event DB", "Priority = " + String.valueOf(priority));
        }
    }

    /**
     * Writes one row per task in the queue, each tagged with the same hash. The host event type is
     * not stored; updateEventDependenceMap derives it again from the event on load. A failure on
     * one task is counted and logged, and the remaining tasks are still written.
     */
    private void insertParkedEvent(final String dependenceHash, final ConcurrentLinkedQueue<ParkableTask> currentParkedQueue) {
        for (final ParkableTask parkableTask : currentParkedQueue) {
            final BlackbirdQueueEvent blackbirdQueueEvent = parkableTask.getBlackbirdQueueEvent();
            final ContentValues eventForInsert = new ContentValues(1);

            try {
                eventForInsert.put(ParkingQueueDBEntry.COLUMN_HASH_STRING, dependenceHash);
                eventForInsert.put(ParkingQueueDBEntry.COLUMN_BLACKBIRD_QUEUE_EVENT, BlackbirdJsonProcessor.writeJson(blackbirdQueueEvent));

                database.insert(ParkingQueueDBEntry.TABLE_NAME, null, eventForInsert);
            }
            catch (final IllegalStateException ise) {
                BlackbirdMetrics.Blackbird.recordCounterMetrics(BlackbirdMetrics.Blackbird.SQL_ERROR, new String[]{"DBHelperInsertParkedEvent", "database_illegal_state"});
                log.error("insertParkedEvent", "IllegalStateException in insertParkedEvent " + ise.toString(), ise);
            }
            catch (final IOException ioe) {
                BlackbirdMetrics.Blackbird.recordCounterMetrics(BlackbirdMetrics.Blackbird.SQL_ERROR, new String[]{"DBHelperInsertParkedEvent", "database_IO_Exception"});
                log.error("insertParkedEvent", "IOException in insertParkedEvent " + ioe.toString(), ioe);
            }
        }
    }

    private boolean isDatabaseClosed() {
        return (null == database || !database.isOpen());
    }

    /**
     * Rebuilds the parking map from stored rows, turning each decoded event back into parkable
     * tasks through its reporting handler.
     */
    private void loadParkingQueue() {
        if (isDatabaseClosed()) {
            log.warn("loadParkingQueues", "Database Closed: attempted to load parking queue on a closed DB");
            return;
        }

        Cursor queueCursor = null;

        try {
            // Rows come back ordered by the id column. The HashMap copy below is shallow, so its
            // per-host inner maps are the same objects the manager holds.
            queueCursor = database.query(ParkingQueueDBEntry.TABLE_NAME, ParkingQueueDBEntry.ALL_COLUMNS, null, null, null, null, ParkingQueueDBEntry.COLUMN_ID);
            // Starts from the manager's host entries, which addHostEvent and removeHostEvent expect
            // for every configured host.
            final HashMap<EligibleEvent, ConcurrentHashMap<String, ConcurrentLinkedQueue<ParkableTask>>> newEventsDependenceMap =
                    new HashMap<>(ParkingQueueManager.getInstance(blackbirdQueueManager).getEventsDependenceMap());

            // getQueueEventFromCursor rethrows on an undecodable row; that row is logged and
            // skipped, and loading continues with the rows after it.
            while (queueCursor.moveToNext()) {
                final BlackbirdQueueEvent blackbirdQueueEvent;
                try {
                    blackbirdQueueEvent = getQueueEventFromCursor(queueCursor);
                }
                catch (IOException ioe) {
                    BlackbirdMetrics.Blackbird.recordCounterMetrics(BlackbirdMetrics.Blackbird.SQL_ERROR, new String[]{"DBHelperLoadParkingQueue", "database_IO_Exception"});
                    log.error("loadParkingQueue", "IOException in loadParkingQueue " + ioe.toString(), ioe);
                    continue;
                }

                // A row that decodes to null is logged at debug level and contributes nothing.
                if (null != blackbirdQueueEvent) {
                    // The hash is read only for rows whose event decoded, and it picks the inner
                    // queue the tasks join.
                    final String hashString = getParkingHashFromCursor(queueCursor);
                    updateEventDependenceMap(blackbirdQueueEvent, hashString, newEventsDependenceMap);
                }
                else {
                    log.debug("loadParkingQueue", "Received null blackbirdQueueEvent from database while loading");
                }
            }

            // The whole map is replaced only after every row has been read. If the loop throws,
            // this is never reached and the manager keeps the map it already had, whose host
            // entries then hold the rows read before the failure.
            ParkingQueueManager.getInstance(blackbirdQueueManager).setEventsDependenceMap(newEventsDependenceMap);

        }
        catch(final IllegalStateException ise) {
            // Reached by a cursor failure or an IllegalStateException rethrown by
            // getQueueEventFromCursor; loading stops at that row.
            BlackbirdMetrics.Blackbird.recordCounterMetrics(BlackbirdMetrics.Blackbird.SQL_ERROR, new String[]{"DBHelperLoadParkingQueue", "database_illegal_state"});
            log.error("loadParkingQueue", "IllegalStateException in loadParkingQueue " + ise.toString(), ise);
        }
        finally {
            // closeQuietly ignores a null cursor, which covers the case where the query itself
            // threw before assigning it.
            IOUtils.closeQuietly(queueCursor);
        }
    }

    /**
     * Adds rows to the existing in-memory queue without clearing it first. A row that fails to
     * decode is logged and skipped, and loading continues with the rows after it.
     */
    private void loadPriorityQueue(final PRIORITY priority) {
        if (isDatabaseClosed()) {
            log.warn("loadPriorityQueue", "Database Closed: attempted to load priority queue on a closed DB");
            return;
        }

        // The manager's map must hold a queue for every priority loaded here; decoded events are
        // appended to it in id order.
        BlackbirdPriorityQueue priorityQueue = blackbirdQueueManager.getPriorityQueueMap().get(priority);
        Cursor queueCursor = null;

        try {
            queueCursor = database.query(PriorityQueueDBEntry.getPriorityQueueTableName(priority), PriorityQueueDBEntry.ALL_COLUMNS, null, null, null, null, PriorityQueueDBEntry.COLUMN_ID);

            while (queueCursor.moveToNext()) {
                final BlackbirdQueueEvent blackbirdQueueEvent;
                try {
                    blackbirdQueueEvent = getQueueEventFromCursor(queueCursor);
                }
                catch (final IOException ioe) {
                    BlackbirdMetrics.Blackbird.recordCounterMetrics(BlackbirdMetrics.Blackbird.SQL_ERROR, new String[]{"DBHelperLoadPriorityQueue", priority.toString(), "database_IO_Exception"});
                    log.error("loadPriorityQueue", "IOException in loadPriorityQueue " + ioe.toString(), ioe);
                    continue;
                }

                if (null != blackbirdQueueEvent) {
                    priorityQueue.add(blackbirdQueueEvent);
                }
                else {
                    log.debug("loadPriorityQueue", "Received null blackbirdQueueEvent from database while loading. Priority = " + String.valueOf(priority));
                }
            }
        }
        catch(final IllegalStateException ise) {
            // An IllegalStateException ends this priority's load, but rows already added stay in
            // the queue.
            BlackbirdMetrics.Blackbird.recordCounterMetrics(BlackbirdMetrics.Blackbird.SQL_ERROR, new String[]{"DBHelperLoadPriorityQueue", priority.toString(), "database_illegal_state"});
            log.error("loadPriorityQueue", "IllegalStateException in loadPriorityQueue " + ise.toString(), ise);
        }
        finally {
            IOUtils.closeQuietly(queueCursor);
        }
    }

    /**
     * Each priority other than ZERO is loaded in enum order, and a failure in one priority does
     * not stop the others.
     */
    private void loadPriorityQueues() {
        for (final PRIORITY priority : PRIORITY.values()) {
            if (!PRIORITY.ZERO.equals(priority)) {
                loadPriorityQueue(priority);
            }
        }
    }

    private void setLastDBUpdateTimeInMs(final long timeInMs) {
        this.lastDBUpdateTimeInMs = timeInMs;
    }

    /**
     * Elapsed milliseconds are floored to whole seconds and must be strictly greater than the
     * configured interval. For example, with an interval of 60 s, 60,999 ms gives 60, which is not
     * greater than 60, so no update; 61,000 ms gives 61, which is. The timestamp resets before any
     * save runs, so a failed save still waits a full interval.
     */
    private boolean shouldUpdateDB() {
        long nowInMs = System.currentTimeMillis();
        boolean shouldUpdate = ((nowInMs - this.lastDBUpdateTimeInMs)/1_000) > ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getLong(BlackbirdArcusManagedProperty.PERIODIC_DB_UPDATE_INTERVAL_S);

        if(shouldUpdate) {
            setLastDBUpdateTimeInMs(System.currentTimeMillis());
        }
        return shouldUpdate;
    }

    /**
     * Ends the open transaction. If setTransactionSuccessful was not reached, SQLite rolls the
     * transaction back. An SQLiteException here is counted and logged rather than thrown.
     */
    private void tryEndTransaction() {
        if (isDatabaseClosed()) {
            log.warn("tryEndTransaction", "Database Closed: attempted to tryEndTransaction on a closed DB");
            return;
        }

        try {
            database.endTransaction();
        }
        catch (final SQLiteException sqle){
            BlackbirdMetrics.Blackbird.recordCounterMetrics(BlackbirdMetrics.Blackbird.SQL_ERROR, new String[]{"DBHelperTryEndTransaction"});
            log.error("tryEndTransaction", "SQLiteException ending transaction " + sqle.toString(), sqle);
        }
    }

    /**
     * Turns one stored event into parked tasks. The handler chosen from the event's request
     * context and base event builds the network tasks, and each task gets the manager's priority
     * for the event before being wrapped. If the handler returns no tasks, the map is left
     * unchanged.
     */
    private void updateEventDependenceMap(final BlackbirdQueueEvent blackbirdQueueEvent, final String parkHashString, final HashMap<EligibleEvent, ConcurrentHashMap<String, ConcurrentLinkedQueue<ParkableTask>>> eventsDependenceMap) {
        final BaseReportingHandler reportingHandler = blackbirdQueueManager.getReportingHandlerSelector().getHandler(blackbirdQueueEvent.getAdRequestContext(), blackbirdQueueEvent.getBaseEvent());
        List<NetworkTask> newNetworkTasks = reportingHandler.getNetworkTasks(Arrays.asList(blackbirdQueueEvent), blackbirdQueueManager);
        final ConcurrentLinkedQueue<ParkableTask> newParkedQueue = new ConcurrentLinkedQueue<>();

        for (final NetworkTask networkTask : newNetworkTasks) {
            networkTask.setPriority(blackbirdQueueManager.getPriority(blackbirdQueueEvent));
            ParkableTask parkableTask = new ParkableTask(networkTask, blackbirdQueueEvent.getBaseEvent(), blackbirdQueueEvent.getAdRequestContext());
            newParkedQueue.add(parkableTask);
        }

        if (!newParkedQueue.isEmpty()) {
            // Parked tasks are kept under the type of the host event they wait for.
            final EligibleEvent eligibleEvent = ParkingQueueManager.getInstance(blackbirdQueueManager).getHostEventType(
                    BaseReportingHandler.getEligibleEvent(blackbirdQueueEvent.getBaseEvent(), blackbirdQueueEvent.getAdRequestContext()));
            ConcurrentHashMap<String, ConcurrentLinkedQueue<ParkableTask>> currentDependenceMap = eventsDependenceMap.get(eligibleEvent);
            // A missing host entry gets a new inner map, which is stored into the outer map
            // further down.
            if (null == currentDependenceMap) {
                currentDependenceMap = new ConcurrentHashMap<>();
            }

            // Rows with the same host event and hash are merged into one queue, appended in
            // row order.
            ConcurrentLinkedQueue<ParkableTask> currentParkedQueue = currentDependenceMap.get(parkHashString);
            if (null == currentParkedQueue) {
                currentParkedQueue = new ConcurrentLinkedQueue<>();
            }

            currentParkedQueue.addAll(newParkedQueue);
            currentDependenceMap.put(parkHashString, currentParkedQueue);

            eventsDependenceMap.put(eligibleEvent, currentDependenceMap);
        }
    }

    /**
     * Priority tables are saved before the parking table, and the save latency metric is recorded
     * only when a save actually ran.
     */
    void handlePeriodicDBUpdate() {
        if(shouldUpdateDB()) {
            long latencyInNS = System.nanoTime();
            savePriorityQueues();
            saveParkingQueue();
            Metrics.getMetrics().recordTimerMetric(BlackbirdMetrics.Blackbird.SAVING_QUEUES_LATENCY, latencyInNS);
        }
    }

    /**
     * Priority queues load before the parking map. Because loadPriorityQueue appends without
     * clearing, calling this twice would put each stored priority item into its queue twice.
     */
    void loadQueues() {
        long latencyInNS = System.nanoTime();

        loadPriorityQueues();
        loadParkingQueue();

        Metrics.getMetrics().recordTimerMetric(BlackbirdMetrics.Blackbird.LOADING_QUEUES_LATENCY, latencyInNS);
    }

    /**
     * Iterates the manager's live map directly. Any task added to it during the save is written
     * only if the iteration reaches it.
     */
    void saveParkingQueue() {
        if (isDatabaseClosed()) {
            log.warn("saveParkingQueues", "Database Closed: attempted to save parking queues on a closed DB");
            return;
        }

        // The table is emptied and then the whole in-memory map is rewritten. After a save the
        // stored rows mirror the map as it stood at that moment.
        // Batch up insert operations in a transaction
        database.beginTransactionNonExclusive();

        try {
            clearParkingQueueFromDB();

            final Map<EligibleEvent, ConcurrentHashMap<String, ConcurrentLinkedQueue<ParkableTask>>> eventsDependenceMap = ParkingQueueManager.getInstance(blackbirdQueueManager).getEventsDependenceMap();

            for (final Map.Entry<EligibleEvent, ConcurrentHashMap<String, ConcurrentLinkedQueue<ParkableTask>>> dependenceEntry : eventsDependenceMap.entrySet()) {
                for (final Map.Entry<String, ConcurrentLinkedQueue<ParkableTask>> parkedEntry : dependenceEntry.getValue().entrySet()) {
                    insertParkedEvent(parkedEntry.getKey(), parkedEntry.getValue());
                }
            }

            // Reached even when single inserts failed, since the insert helpers catch their own
            // errors; those rows are simply missing from the committed table.
            database.setTransactionSuccessful();
        }
        finally {
            tryEndTransaction();
        }
    }

    /**
     * Rewrites one priority's table from the manager's queue; the map must hold a queue for this
     * priority.
     */
    void savePriorityQueue(final PRIORITY priority) {
        if (isDatabaseClosed()) {
            log.warn("savePriorityQueue", "Database Closed: attempted to save priority queue on a closed DB");
            return;
        }

        final BlackbirdPriorityQueue priorityQueue = blackbirdQueueManager.getPriorityQueueMap().get(priority);

        // Same scheme as the parking queue: clear the table, then rewrite every item in one
        // transaction.
        // Batch up insert operations in a transaction
        database.beginTransactionNonExclusive();

        try {
            clearPriorityQueueFromDB(priority);

            // Only each item's event is stored, so anything else the item carries is not
            // persisted.
            for (BlackbirdQueueItem blackbirdQueueItem : priorityQueue) {
                final BlackbirdQueueEvent blackbirdQueueEvent = blackbirdQueueItem.getBlackbirdQueueEvent();

                insertEvent(blackbirdQueueEvent, priority);
            }

            database.setTransactionSuccessful();
        }
        finally {
            tryEndTransaction();

            // Sits in the finally block, so it is logged even when the save threw or was rolled
            // back.
            log.debug("savePriorityQueue", "Priority Queue saved in DB", "Priority = " + String.valueOf(priority));
        }
    }

    /**
     * Saves each priority other than ZERO in enum order, each in its own transaction, so one
     * priority can commit while another rolls back.
     */
    void savePriorityQueues() {
        for (final PRIORITY priority : PRIORITY.values()) {
            if (!PRIORITY.ZERO.equals(priority)) {
                savePriorityQueue(priority);
            }
        }
    }

    /**
     * Replaces the shared static instance through any existing object; later getInstance calls
     * return it whatever arguments they pass.
     */
    public void setDBHelper(final DBHelper dbHelper) {
        instance = dbHelper;
    }

    /**
     * Column names for the single parking table; each row holds an id, the dependence hash and the
     * serialized event.
     */
    static class ParkingQueueDBEntry {
        private static final String TABLE_NAME = "parkingQueue";

        private static final String COLUMN_ID = "_id";
        private static final String COLUMN_HASH_STRING = "hashString";
        private static final String COLUMN_BLACKBIRD_QUEUE_EVENT = "blackbirdQueueEvent";

        private static final String[] ALL_COLUMNS = {
                COLUMN_ID,
                COLUMN_HASH_STRING,
                COLUMN_BLACKBIRD_QUEUE_EVENT
        };

        private ParkingQueueDBEntry() {}
    }

    static class PriorityQueueDBEntry {

        private static final String TABLE_NAME_PREFIX = "priorityQueue_";
        private static final String COLUMN_ID = "_id";
        private static final String COLUMN_BLACKBIRD_QUEUE_EVENT = "blackbirdQueueEvent";
        private static final String[] ALL_COLUMNS = {
                COLUMN_ID,
                COLUMN_BLACKBIRD_QUEUE_EVENT
        };

        /**
         * Appends the priority number to the prefix, so a priority whose getPriority returns 3
         * maps to the table "priorityQueue_3".
         */
        private static String getPriorityQueueTableName(final PRIORITY priority) {
            return TABLE_NAME_PREFIX + priority.getPriority();
        }

        private PriorityQueueDBEntry() {}
    }

}
