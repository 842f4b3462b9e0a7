/*
 * Caches instrumentation pixel URLs in the instrPixelUrlCache SQLite table, keyed by a placement
 * key string. A single process-wide instance, built lazily by getInstance, holds a writable
 * database from SQLiteDatabaseOpenHelper, and the public methods first check that this handle is
 * non-null and open, logging and returning early when it is not. Writes arrive as a whole map and
 * run on a one-thread executor inside a transaction that deletes each key's old rows before
 * inserting the new ones. Reads run synchronously on the caller's thread and return the first
 * matching URL.
 */
package com.amazon.kso.blackbird.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetricDimensions;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;

public class InstrPixelUrlCache {

    private static final String KEY_DELIMITER = "_";
    private static InstrPixelUrlCache instance;
    private static final Logger log = new Logger("kso." + InstrPixelUrlCache.class.getSimpleName());
    /**
     * One worker thread, so batches submitted by insertInstrPixelUrl(HashMap) run one at a time in
     * submission order and never overlap each other on the database.
     */
    private static final ExecutorService executorService = Executors.newFixedThreadPool(1);

    private final SQLiteDatabase database;
    private final Context context;

    /**
     * Takes its database from the shared open helper; that handle is null if opening failed, which
     * isDatabaseOpen treats the same as closed.
     */
    private InstrPixelUrlCache(Context context) {
        this(SQLiteDatabaseOpenHelper.getInstance(context).getDatabaseForWriting(), context);
    }

    /**
     * Accepts any database handle and context directly, without going through the singleton in
     * getInstance.
     */
    public InstrPixelUrlCache(SQLiteDatabase cache, Context context) {
        this.database = cache;
        this.context = context;
    }

    /**
     * Synchronized so concurrent first calls build a single instance; the context matters only on
     * the first call, and later calls return the existing instance even if it has been closed.
     */
    public static synchronized InstrPixelUrlCache getInstance(Context context) {
        if (instance == null) {
            instance = new InstrPixelUrlCache(context);
        }

        return instance;
    }

    /**
     * Inserts one row and logs the rowid returned by insert, which is -1 when the row was not
     * written; a SQLiteException is logged and swallowed, so one failed row does not abort the
     * surrounding batch transaction.
     */
    private void insertInstrPixelUrl(String placementKey, String instrPixelUrl) {
        try {
            final ContentValues values = new ContentValues(2);

            values.put(CacheEntry.COLUMN_PLACEMENT_KEY, placementKey);
            values.put(CacheEntry.COLUMN_INSTR_PIXEL_URL, instrPixelUrl);
            final long id = database.insert(CacheEntry.INSTR_PIXEL_CACHE, null, values);
            log.info(
                    "insertInstrPixelUrl",
                    "id : "
                            + id
                            + ", placementKey : "
                            + placementKey
                            + ", instrPixelUrl : "
                            + instrPixelUrl);
        } catch (SQLiteException e) {
            log.error("insertInstrPixelUrl", "SQLiteException in insertInstrPixelUrl " + e.toString(), e);
        }
    }

    private boolean isDatabaseOpen() {
        return (database != null) && database.isOpen();
    }

    /**
     * Deletes every row whose placementKey equals the given key; String.valueOf turns a null key
     * into the text "null", so that case matches rows stored under that text instead of throwing.
     */
    private void removeInstrPixelUrl(String placementKey) {
        try {
            if (!isDatabaseOpen()) {
                log.warn(
                        "removeInstrPixelUrl",
                        "Database Closed: attempted to removeUsedAd on a closed DB");
                return;
            }
            int count =
                    database.delete(
                            CacheEntry.INSTR_PIXEL_CACHE,
                            CacheEntry.COLUMN_PLACEMENT_KEY + " = ?",
                            new String[] {String.valueOf(placementKey)});
            log.debug("removeInstrPixerlUrl", "Placement: " + placementKey + " affected rows: " + count);
        } catch (SQLiteException e) {
            log.error("removeInstrPixerlUrl", "SQLiteException in removeInstrPixerlUrl " + e.toString(), e);
        }
    }

    /**
     * Ends the transaction begun in insertInstrPixelUrl(HashMap): it commits if
     * setTransactionSuccessful was reached and rolls back otherwise. It is skipped when the
     * database has been closed in the meantime.
     */
    private void tryEndTransaction() {
        if (!isDatabaseOpen()) {
            log.warn(
                    "tryEndTransaction", "Database Closed: attempted to tryEndTransaction on a closed DB");
            return;
        }
        try {
            database.endTransaction();
        } catch (SQLiteException e) {
            log.error("tryEndTransaction", "SQLiteException ending transaction " + e.toString(), e);
        }
    }

    /**
     * Deletes all rows but keeps the table; unlike the per-row helpers, a SQLiteException here is
     * not caught.
     */
    public void clear() {
        log.info("clear", "Clearing InstrPixel Cache");
        if (!isDatabaseOpen()) {
            log.warn("clear", "Database Closed: attempted to clear on a closed DB");
            return;
        }
        database.delete(CacheEntry.INSTR_PIXEL_CACHE, null, null);
    }

    /**
     * After closing, isDatabaseOpen is false, so every method on this singleton logs and returns
     * early from then on.
     */
    public void close() {
        if (!isDatabaseOpen()) {
            log.warn("cleanup", "Database Closed: attempted to cleanup on a closed DB");
            return;
        }
        database.close();
    }

    /**
     * Returns the stored URL. It returns null when the database is closed or no row matches, and
     * an empty string when the query hits an IllegalStateException, so callers can tell a miss
     * from an error.
     */
    public String getInstrPixelUrl(String placementKey, String partnerTag) {
        if (!isDatabaseOpen()) {
            log.warn(
                    "getInstrPixelUrl",
                    "Database Closed: attempted to getInstrPixelUrl on a closed DB");
            return null;
        }

        Cursor cursor = null;
        String instrPixelUrl;

        try {
            // Adds the underscore only when a partner tag is present: placementKey "home" with
            // partnerTag "p1" gives "home_p1", while an empty tag gives just "home".
            final String[] params = {
                    placementKey + (partnerTag.isEmpty() ? "" : KEY_DELIMITER + partnerTag)
            };
            cursor =
                    database.query(
                            CacheEntry.INSTR_PIXEL_CACHE,
                            CacheEntry.ALL_COLUMNS,
                            CacheEntry.COLUMN_PLACEMENT_KEY + " = ? ",
                            params,
                            null,
                            null,
                            null);

            // Only the first matching row is read; the batch insert removes a key's old rows
            // before adding new ones, so stale duplicates do not pile up.
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(CacheEntry.COLUMN_INSTR_PIXEL_URL);
                instrPixelUrl = cursor.getString(index);
            } else {
                return null;
            }

        } catch (IllegalStateException e) {
            BlackbirdMetrics.Blackbird.recordCounterMetrics(
                    BlackbirdMetrics.Blackbird.SQL_ERROR,
                    new String[] {"database_illegal_state_instrpixelurlcache"});
            MinervaMetrics.getMetrics()
                    .recordCounterMetric(
                            MinervaBlackbirdMetrics.getMetricsWithDimensions(
                                    MinervaBlackbirdMetrics.SQL_ERROR.getMetricDef(),
                                    new HashMap<MinervaMetricDimensions, Object>() {
                                        {
                                            put(
                                                    MinervaMetricDimensions.SOURCE,
                                                    "database_illegal_state_instrpixelurlcache");
                                        }
                                    }));
            log.error("getInstrPixelUrl", "IllegalStateException in get " + e.toString(), e);
            return "";
        } finally {
            // Runs on every exit, including the early null return, so the cursor is released;
            // closeQuietly ignores a null cursor left when the query itself threw.
            IOUtils.closeQuietly(cursor);
        }
        return instrPixelUrl;
    }

    public long getSize() {
        if (!isDatabaseOpen()) {
            log.warn("getSize", "Database Closed: attempted to getSize on a closed DB");
            return 0;
        }
        // Counts rows with a COUNT query; both an empty table and a closed database give 0.
        return DatabaseUtils.queryNumEntries(database, CacheEntry.INSTR_PIXEL_CACHE);
    }

    /**
     * Returns at once, and the work happens later on the executor thread, so a getInstrPixelUrl
     * call right after may not see these rows yet. Map keys are stored exactly as given, so a
     * lookup finds one only if it matches the placementKey_partnerTag form built in
     * getInstrPixelUrl.
     */
    public void insertInstrPixelUrl(final HashMap<String, String> instrPixelUrlMap) {
        executorService.submit(
                new Runnable() {
                    @Override
                    public void run() {
                        if (!isDatabaseOpen()) {
                            log.warn(
                                    "insertInstrPixelUrl",
                                    "Database Closed: attempted to insertInstrPixelUrl on a closed DB");
                            return;
                        }

                        if (instrPixelUrlMap == null || instrPixelUrlMap.isEmpty()) {
                            log.error("insertAd", "No ads to write to DB");
                            return;
                        }

                        // A non-exclusive transaction lets write-ahead-log readers keep reading
                        // during the batch; all deletes run before any insert, so no old row for a
                        // key survives next to its new one.
                        database.beginTransactionNonExclusive();
                        try {
                            for (Map.Entry<String, String> e : instrPixelUrlMap.entrySet()) {
                                removeInstrPixelUrl(e.getKey());
                            }
                            for (Map.Entry<String, String> e : instrPixelUrlMap.entrySet()) {
                                insertInstrPixelUrl(e.getKey(), e.getValue());
                            }
                            // Reached only if both loops finish without an unchecked exception;
                            // per-row SQLiteExceptions have already been swallowed by the helpers,
                            // so those rows are just missing from the commit.
                            database.setTransactionSuccessful();
                        } finally {
                            tryEndTransaction();
                        }
                    }
                });
    }

    /**
     * These names must match TABLE_INSTRPIXEL_CREATE in SQLiteDatabaseOpenHelper, which creates
     * this table.
     */
    public static class CacheEntry {
        public static final String COLUMN_ID = "_id";
        public static final String COLUMN_PLACEMENT_KEY = "placementKey";
        public static final String COLUMN_INSTR_PIXEL_URL = "instrPixelUrl";

        public static final String INSTR_PIXEL_CACHE = "instrPixelUrlCache";

        public static final String[] ALL_COLUMNS = {
                CacheEntry.COLUMN_ID, CacheEntry.COLUMN_PLACEMENT_KEY, CacheEntry.COLUMN_INSTR_PIXEL_URL
        };
    }
}
