/*
 * Opens the shared blackbird.db SQLite database and owns its schema. onCreate builds the cache,
 * latestEvent and instrPixelUrlCache tables, while priority-queue and parking-queue tables are
 * created by callers through the static create methods. getInstance returns one instance per
 * process, and getDatabaseForReading and getDatabaseForWriting hand out handles, returning null
 * after logging and counting metrics when opening fails. The priority list recorded by
 * createPriorityQueueTables is static state that onUpgrade and onDowngrade later read to know
 * which priorityQueue_N tables to create or drop.
 */
package com.amazon.kso.blackbird.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.metrics.Metrics;
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;

import java.util.ArrayList;

public class SQLiteDatabaseOpenHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "blackbird.db";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on the next open; lowering it calls
     * onDowngrade, which wipes every table.
     */
    private static final int DATABASE_VERSION = 4;

    private static final String TABLE_CACHE_CREATE = "create table IF NOT EXISTS cache (_id integer primary key,expiration bigint, placementName string not null, adRolePriority integer not null, data blob not null, used integer not null default 0);";

    private static final String TABLE_INSTRPIXEL_CREATE = "create table IF NOT EXISTS instrPixelUrlCache (_id integer primary key,placementKey string not null,instrPixelUrl string not null);";

    private static final String TABLE_LATEST_EVENT_CREATE =
            "CREATE TABLE IF NOT EXISTS latestEvent (placement text, event text, timestamp integer, PRIMARY KEY (placement, event))";

    private static final String CACHE_TABLE_DROP = "drop table if exists cache";

    private static final String TIMESTAMP_TABLE_DROP = "drop table if exists latestEvent";

    private static final String INSTRPIXEL_TABLE_DROP = "drop table if exists instrPixelUrlCache";

    private static final String TABLE_PARKING_QUEUE_CREATE =
            "CREATE TABLE IF NOT EXISTS parkingQueue (_id integer primary key, hashString string not null, blackbirdQueueEvent blob not null)";

    private static final String PARKING_QUEUE_TABLE_DROP = "drop table if exists parkingQueue";

    private static SQLiteDatabaseOpenHelper helper;

    private static final Logger log = new Logger("kso." + SQLiteDatabaseOpenHelper.class.getSimpleName());

    /**
     * Priorities last passed to createPriorityQueueTables; empty until then, so an upgrade or
     * downgrade before that call touches no priorityQueue_N tables.
     */
    private static ArrayList<Integer> priorities = new ArrayList<Integer>();

    private SQLiteDatabaseOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        // Write-ahead logging lets readers proceed while a writer holds a non-exclusive
        // transaction.
        setWriteAheadLoggingEnabled(true);
    }

    public static void createParkingQueueTables(SQLiteDatabase cache) {

        // table for parked queue items
        cache.execSQL(TABLE_PARKING_QUEUE_CREATE);
    }

    /**
     * Creates one table per priority, then keeps this same list object rather than a copy, so
     * later changes to it change what onUpgrade and onDowngrade iterate. IF NOT EXISTS makes
     * repeated calls no-ops for tables already present.
     */
    public static void createPriorityQueueTables(SQLiteDatabase cache, ArrayList<Integer> priorities) {

        for (int priority : priorities) {

            cache.execSQL(getCreatePriorityQueueTableQuery(priority));
        }

        SQLiteDatabaseOpenHelper.priorities = priorities;
    }

    /**
     * Priority 3, for example, yields a table named priorityQueue_3 that holds event blobs.
     */
    private static final String getCreatePriorityQueueTableQuery(int priority) {
        return "CREATE TABLE IF NOT EXISTS priorityQueue_"
                + priority
                + " (_id integer primary key, blackbirdQueueEvent blob not null)";
    }

    private static final String getDropPriorityQueueTableQuery(int priority) {
        return "drop table if exists priorityQueue_" + priority;
    }

    /**
     * Synchronized lazy singleton; the context is used only when the first instance is built.
     */
    public static synchronized SQLiteDatabaseOpenHelper getInstance(Context context) {
        if (helper == null) {
            helper = new SQLiteDatabaseOpenHelper(context);
        }

        return helper;
    }

    /**
     * Goes through the static helper rather than this, which is the same object because
     * construction happens only in getInstance.
     */
    public SQLiteDatabase getDatabaseForReading() {
        SQLiteDatabase database = null;
        try {
            database = helper.getReadableDatabase();
        } catch (SQLiteException e) {
            log.error("getDatabaseForReadingg", " got error calling getReadableDatabase", e);
            Metrics.getMetrics()
                    .recordCounterMetric(BlackbirdMetrics.Blackbird.GET_READABLE_DATABASE_ERROR, 1);
            MinervaMetrics.getMetrics()
                    .recordCounterMetric(MinervaBlackbirdMetrics.GET_READABLE_DATABASE_ERROR.getMetricDef());
        }
        return database;
    }

    /**
     * Gives null on SQLiteException; InstrPixelUrlCache treats a null handle as a closed database.
     */
    public SQLiteDatabase getDatabaseForWriting() {
        SQLiteDatabase database = null;
        try {
            database = helper.getWritableDatabase();
        } catch (SQLiteException e) {
            log.error("getDatabaseForWriting", " got error calling getWritableDatabase", e);
            Metrics.getMetrics()
                    .recordCounterMetric(BlackbirdMetrics.Blackbird.GET_WRITABLE_DATABASE_ERROR, 1);
            MinervaMetrics.getMetrics()
                    .recordCounterMetric(MinervaBlackbirdMetrics.GET_WRITABLE_DATABASE_ERROR.getMetricDef());
        }
        return database;
    }

    /**
     * Creates only the three base tables on a fresh file; queue tables come from the static create
     * methods.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_CACHE_CREATE);
        db.execSQL(TABLE_LATEST_EVENT_CREATE);
        db.execSQL(TABLE_INSTRPIXEL_CREATE);
    }

    /**
     * Drops every known table, discarding all stored data, and rebuilds only the base schema;
     * parking and priority tables are not recreated here.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(CACHE_TABLE_DROP);
        db.execSQL(TIMESTAMP_TABLE_DROP);
        db.execSQL(INSTRPIXEL_TABLE_DROP);

        if (!priorities.isEmpty()) {
            for (int p : priorities) {
                db.execSQL(getDropPriorityQueueTableQuery(p));
            }
        }
        db.execSQL(PARKING_QUEUE_TABLE_DROP);
        onCreate(db);
    }

    /**
     * Ignores both version numbers and only adds tables that are missing, via IF NOT EXISTS;
     * nothing is dropped or altered, so existing tables and their rows stay as they were.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        db.execSQL(TABLE_INSTRPIXEL_CREATE);
        db.execSQL(TABLE_LATEST_EVENT_CREATE);

        if (!priorities.isEmpty()) {
            for (int priority : priorities) {
                db.execSQL(getCreatePriorityQueueTableQuery(priority));
            }
        }
        db.execSQL(TABLE_PARKING_QUEUE_CREATE);
    }
}
