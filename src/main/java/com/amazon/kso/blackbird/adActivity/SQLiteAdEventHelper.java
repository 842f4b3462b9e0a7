/*
 * Persists the latest timestamp for each placement and event pair in the SQLite table latestEvent,
 * and loads the whole table back into a map. Database handles come from the shared
 * SQLiteDatabaseOpenHelper: reads use the reading handle, while writes and closing use the writing
 * handle. Writes use INSERT OR REPLACE. When the table is read back it is keyed by PlacementEvent,
 * so a later row for an equal pair overwrites an earlier one in the map.
 */
package com.amazon.kso.blackbird.adActivity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.amazon.kso.blackbird.cache.SQLiteDatabaseOpenHelper;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.util.PlacementEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * The SQLiteAdEventHelper class is a simple class that used to abstract the db operations
 * for adding and getting events from the SQLite db.
 * <p>
 * This class is not thread safe, meaning it should only be used from one thread.
 */
public class SQLiteAdEventHelper implements PersistentAdEventHelper {

    private static final Logger log = new Logger("kso.SQLiteAdEventHelper");

    private static final String LATEST_EVENT_TABLE_PLACEMENT = "placement";
    private static final String LATEST_EVENT_TABLE_EVENT = "event";
    private static final String LATEST_EVENT_TABLE_TIMESTAMP = "timestamp";
    /**
     * With SELECT *, each column is located by name through getColumnIndex rather than by
     * position.
     */
    private static final String TIMESTAMP_TABLE_READ = "SELECT * FROM latestEvent ";
    private static final String TIMESTAMP_TABLE_INSERT_OR_REPLACE =
        "INSERT OR REPLACE INTO latestEvent(placement, event, timestamp) "
            + " VALUES(?, ?, ?);";

    private SQLiteDatabaseOpenHelper mdbOpenHelper;


    public SQLiteAdEventHelper(SQLiteDatabaseOpenHelper dbHelper) {
        mdbOpenHelper = dbHelper;
    }

    @Override
    public void closeDatabase() {
        SQLiteDatabase db = mdbOpenHelper.getDatabaseForWriting();
        // The writable handle is closed only when it is non-null and still open.
        if (db != null && db.isOpen()) {
            db.close();
        }
    }

    @Override
    public Map<PlacementEvent, Long> readTimestampMap() {
        Map<PlacementEvent, Long> placementEventTimestampMap = new HashMap<PlacementEvent, Long>();
        SQLiteDatabase db = mdbOpenHelper.getDatabaseForReading();
        // With no readable database an empty map is returned, so the recorder starts with no
        // recorded events instead of failing.
        if (db == null) {
            return placementEventTimestampMap;
        }
        Cursor cursor = db.rawQuery(TIMESTAMP_TABLE_READ, null);
        // A null cursor or zero rows skips the loop, and the else branch still closes a non-null
        // empty cursor.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            try {
                while (!cursor.isAfterLast()) {
                    String placementName = cursor.getString(cursor.getColumnIndex(LATEST_EVENT_TABLE_PLACEMENT));
                    String event = cursor.getString(cursor.getColumnIndex(LATEST_EVENT_TABLE_EVENT));
                    long timestamp = cursor.getLong(cursor.getColumnIndex(LATEST_EVENT_TABLE_TIMESTAMP));
                    placementEventTimestampMap.put(new PlacementEvent(placementName, event), timestamp);
                    cursor.moveToNext();
                }
            } catch (SQLiteException e) {
                log.error("readTimestampMap", " got error when executing table query", e);
            } finally {
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }
        return placementEventTimestampMap;
    }

    @Override
    public boolean recordPlacementEventLatestTimestamp(PlacementEvent event, Long timestamp) {
        boolean result = false;
        SQLiteDatabase db = mdbOpenHelper.getDatabaseForWriting();
        // False without a writable database tells the caller that the event was not persisted,
        // although AdEventRecorder has already updated its in-memory map.
        if (db == null) {
            return result;
        }
        try {
            SQLiteStatement statement = null;
            try {
                statement = db.compileStatement(TIMESTAMP_TABLE_INSERT_OR_REPLACE);
                statement.bindString(1, event.getPlacementName());
                statement.bindString(2, event.getEvent());
                // The timestamp is bound as text; readTimestampMap reads it back with getLong.
                statement.bindString(3, timestamp.toString());
                statement.execute();
                result = true;
            } finally {
                if (statement != null) {
                    statement.close();
                }
            }
        } catch (SQLiteException | IllegalStateException e) {
            log.error("recordPlacementEventLatestTimestamp", " got error when executing table query", e);
        }
        return result;
    }
}
