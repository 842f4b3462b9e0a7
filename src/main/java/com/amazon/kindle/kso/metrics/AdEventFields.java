/*
 * Reads typed fields out of ad event maps and holds one shared JSON mapper for those events. The
 * mapper parses dates in a day, date, time and zone pattern with the US locale, and it reads JSON
 * integers as Long, which is why the numeric getters cast to Long. fromMap copies a plain map into
 * a mutable EventMap. The getters cast without checking, so an absent key yields null and a value
 * of another type throws ClassCastException.
 */
package com.amazon.kindle.kso.metrics;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class AdEventFields {
    public static final ObjectMapper objectMapper;

    static {
        // USE_LONG_FOR_INTS makes every JSON integer deserialize as Long, even values that fit in
        // an int, so the (Long) casts in the getters hold for mapper-built maps.
        objectMapper = new ObjectMapper().setDateFormat(new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US)).enable(DeserializationFeature.USE_LONG_FOR_INTS);
    }

    public static EventMap fromMap(Map<String, Object> eventMap) {
        return new EventMap(eventMap);
    }

    public static String getAdUnitId(ImmutableMap<String, Object> eventMap) {
        return (String) eventMap.get("ad_unit_id");
    }

    public static Long getAdVersion(ImmutableMap eventMap) {
        return (Long) eventMap.get("ad_version");
    }

    public static Long getTimeUtc(ImmutableMap<String, Object> eventMap) {
        return (Long) eventMap.get("time_utc");
    }

    public static String getEventType(ImmutableMap<String, Object> eventMap) {
        return (String) eventMap.get("event_type");
    }

    public static Long getImpressionId(ImmutableMap<String, Object> eventMap) {
        return (Long) eventMap.get("impression_id");
    }

    public static ImmutableMap<String, Object> getThirdPartyInformation(ImmutableMap<String, Object> eventMap) {
        return (ImmutableMap) eventMap.get("third_party_information");
    }

    public static boolean isThirdParty(ImmutableMap<String, Object> eventMap) {
        // A missing or null third_party entry counts as false, but a non-Boolean value still
        // throws ClassCastException.
        return Optional.fromNullable((Boolean) eventMap.get("third_party")).or(Boolean.FALSE).booleanValue();
    }

    public static final class EventMap {
        public final Map<String, Object> values;

        public EventMap() {
            values = new HashMap<>();
        }

        public EventMap(Map<String, Object> map) {
            // Shallow-copies the caller's map, so later puts into values leave the source map
            // unchanged.
            values = new HashMap<>(map);
        }
    }
}
