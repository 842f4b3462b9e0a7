package com.amazon.kso.blackbird.adActivity;

import android.content.Context;

import com.amazon.kso.blackbird.cache.SQLiteDatabaseOpenHelper;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.util.PlacementEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * recorder class keeping track of events with timestamps.
 * Internally it persists the events through a SQLiteAdEventHelper and keeps an in-memory copy of them.
 */
public class AdEventRecorder {
    /**
     * Timestamps in placementEventTimestampMap are epoch seconds, while values in
     * placementsPendingReactiveRefreshMap come from System.nanoTime, so the two must never be
     * compared with each other.
     */
    private static final int MILLISECONDS_PER_SECOND = 1000;
    private static final Logger log = new Logger("kso.AdEventRecorder");
    private Map<PlacementEvent, Long> placementEventTimestampMap;
    private Map<String, Long> placementsPendingReactiveRefreshMap;
    private PersistentAdEventHelper persistentAdEventHelper;

    /**
     * Only getInstance is synchronized; the maps are plain HashMaps. close() does not clear this
     * field, so getInstance after close returns the closed recorder.
     */
    private static AdEventRecorder instance;

    /**
     * Get the singleton instance, creating if necessary.
     *
     * @param context the application context.
     * @return AdEventRecorder instance.
     */
    public static synchronized AdEventRecorder getInstance(Context context) {
        if (instance == null) {
            // The context of the first caller builds the instance, and contexts passed on later
            // calls are ignored.
            instance = new AdEventRecorder(context);
        }
        return instance;
    }

    private AdEventRecorder(Context context) {
        SQLiteDatabaseOpenHelper dbOpenHelper = SQLiteDatabaseOpenHelper.getInstance(context);

        persistentAdEventHelper = new SQLiteAdEventHelper(dbOpenHelper);

        // Persisted events are loaded once, here; after that every record call writes to both this
        // map and the database.
        placementEventTimestampMap = persistentAdEventHelper.readTimestampMap();
        placementsPendingReactiveRefreshMap = new HashMap<String, Long>();
    }

    /**
     * close the recorder, and close the internal sqlite database.
     * After calling this method, the instance of the recorder can not be used anymore
     */
    public void close() {
        persistentAdEventHelper.closeDatabase();
    }

    /**
     * place the given event into the recorder, with the latest timestamp (equal to current time)
     * rewriting and the old timestamp for the same event.
     *
     * @param placementEvent {@link PlacementEvent}
     * @return true if add is successful
     */
    public boolean recordPlacementEventLatestTimestamp(PlacementEvent placementEvent) {
        // Integer division truncates to whole seconds, e.g. 1999 ms gives 1 s.
        long currentTimestamp = System.currentTimeMillis() / MILLISECONDS_PER_SECOND;
        return recordPlacementEventTimestamp(placementEvent, currentTimestamp);
    }

    /**
     * place the given event into the recorder.
     * if there exist timestamp against given event already, the timestamp is updated
     *
     * @param placementEvent {@link PlacementEvent}
     * @param timestamp      in UTC seconds
     * @return true if add is successful
     */
    public boolean recordPlacementEventTimestamp(PlacementEvent placementEvent, long timestamp) {
        // The in-memory map is updated before the write, so when persistence fails it still holds
        // the new value while false is returned.
        placementEventTimestampMap.put(placementEvent, timestamp);
        return persistentAdEventHelper.recordPlacementEventLatestTimestamp(placementEvent, timestamp);
    }

    /**
     * Check if there is a timestamp corresponding to given event
     *
     * @param placementName {@link PlacementEvent#getPlacementName()}
     * @param event         {@link PlacementEvent#getEvent()}
     * @return true if there is a timestamp corresponding to given event.
     * false if null is returned by read
     */
    public boolean hasPlacementEventLatestTimestamp(String placementName, String event) {
        // A fresh key is built for each lookup, so matching depends on PlacementEvent value
        // equality, not identity.
        return placementEventTimestampMap.containsKey(new PlacementEvent(placementName, event));
    }

    /**
     * get the timestamp corresponding to the given event exists
     *
     * @param placementName {@link PlacementEvent#getPlacementName()}
     * @param event         {@link PlacementEvent#getEvent()}
     * @return the latest timestamp recorded against given placement and event.
     * null is returned if there is no such record
     */
    public Long readPlacementEventLatestTimestamp(String placementName, String event) {
        Long timestamp =  null;
        if (hasPlacementEventLatestTimestamp(placementName, event)) {
            timestamp = placementEventTimestampMap.get(new PlacementEvent(placementName, event));
        }
        log.debug("readPlacementEventLatestTimestamp", placementName + " latest event " + event + " timestamp is " + timestamp);
        return timestamp;
    }

    /**
     * Clears the pending flag and returns the nanoTime of that impression, or null if none was
     * pending.
     */
    public Long placementRefreshed(String placementName) {
        return placementsPendingReactiveRefreshMap.remove(placementName);
    }

    public boolean isImpressedPlacementPendingRefresh(String placementName) {
        return placementsPendingReactiveRefreshMap.containsKey(placementName);
    }

    public Long getTimestampImpressedForPlacementPendingRefresh(String placementName) {
        return placementsPendingReactiveRefreshMap.get(placementName);
    }

    /**
     * A second impression before a refresh overwrites the earlier nanoTime.
     */
    public Long impressionReceivedForPlacement(String placementName) {
        long currentTimestamp = System.nanoTime();
        placementsPendingReactiveRefreshMap.put(placementName, currentTimestamp);
        return currentTimestamp;
    }

}
