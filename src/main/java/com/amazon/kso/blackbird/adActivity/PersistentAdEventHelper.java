package com.amazon.kso.blackbird.adActivity;

import com.amazon.kso.blackbird.util.PlacementEvent;

import java.util.Map;

/**
 * interface that implementations use to persist the ad events. The instance
 * of the implementation will keep track of the latest event by storing the matching pair in the
 * interfaced persistent storage. During the initialization, the contents of persisted events is
 * read and stored in a in-memory map.
 */
public interface PersistentAdEventHelper {
    /**
     * add or update timestamp for an event. both the placement name and event name formes the key for
     * the timestamp. Upon successful completion of add, for the given placement name and event name,
     * reading the map will return <code>timestamp</code>
     *
     * @param event     {@link PlacementEvent}
     * @param timestamp in seconds since epoch. Update to this event with this timestamp
     * @return true upon successful completion of recording, otherwise false is returned
     */
    boolean recordPlacementEventLatestTimestamp(PlacementEvent event, Long timestamp);

    /**
     * read the persisted events into a map of event to timestamp.
     *
     * @return a map of {@link PlacementEvent} to latest timestamp
     */
    Map<PlacementEvent, Long> readTimestampMap();

    /**
     * close the persistent storage.
     */
    void closeDatabase();
}
