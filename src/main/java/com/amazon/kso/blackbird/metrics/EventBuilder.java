/*
 * Collects an event's fields in a string-keyed map, seeded at construction with the given name and
 * the current epoch-millisecond time as a string. build() returns an immutable snapshot, so later
 * changes to the builder leave snapshots already built untouched.
 */
package com.amazon.kso.blackbird.metrics;

import com.google.common.collect.ImmutableMap;

import java.util.LinkedHashMap;
import java.util.Map;

public class EventBuilder {

    private static final String NAME_FIELD = "name";
    private static final String TIMESTAMP_FIELD = "timestamp";

    // insertion-ordered so the built map keeps the order fields were added in
    private final Map<String, Object> internalMap = new LinkedHashMap<>();

    public EventBuilder(String name) {
        internalMap.put(NAME_FIELD, name);
        internalMap.put(TIMESTAMP_FIELD, String.valueOf(System.currentTimeMillis()));
    }

    public Map<String, Object> build() {
        // Guava's copyOf keeps insertion order and throws NullPointerException on a null value, so
        // a builder made with a null name fails here.
        return ImmutableMap.copyOf(internalMap);
    }

    /**
     * A null timestamp resets the field to the time of this call, not to the construction time.
     */
    public EventBuilder withTimestamp(Long timestamp) {
        if (timestamp == null) {
            internalMap.put(TIMESTAMP_FIELD, String.valueOf(System.currentTimeMillis()));
        } else {
            internalMap.put(TIMESTAMP_FIELD, String.valueOf(timestamp));
        }
        return this;
    }
}
