/*
 * Turns JSON strings from ArcusManager properties into eligible events, feature events and
 * placement refresh strategies using one shared ObjectMapper. Eligible events come from a list
 * property or a JSONArray, and both paths go through getEligibleEvent, which drops entries that
 * fail to parse. Strategies come from map properties keyed by placement name. Parse failures are
 * logged and become null or an empty list.
 */
package com.amazon.kso.blackbird.util;

import com.amazon.kso.blackbird.adActivity.placementRefresh.PlacementRefreshStrategy;
import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;
import com.amazon.kso.blackbird.arcus.IArcusManagedProperty;
import com.amazon.kso.blackbird.jsEventsTracking.EligibleEvent;
import com.amazon.kso.blackbird.jsEventsTracking.FeatureEvent;
import com.amazon.kso.blackbird.log.Logger;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class ArcusUtil {
    /**
     * Unknown JSON fields are ignored, enums are matched against toString, and an unmatched enum
     * value becomes null instead of failing the whole read.
     */
    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(DeserializationFeature.READ_ENUMS_USING_TO_STRING, true)
            .configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true);
    private static final Logger log = new Logger("kso.ArcusUtil");

    public static EligibleEvent getEligibleEvent(String eventString) {
        // A null or empty string returns null without logging.
        if (eventString == null || eventString.length() == 0) return null;

        EligibleEvent event = null;
        try {
            // Jackson parse errors are IOException subtypes, so malformed JSON is logged here and
            // null is returned.
            event = OBJECT_MAPPER.readValue(eventString, EligibleEvent.class);
        } catch (IOException ex) {
            log.error("getEligibleEvent",
                    "got error when parsing event string for blackbird from Arcus", ex);
        }
        return event;

    }

    public static List<EligibleEvent> getEligibleEvents(IArcusManagedProperty eligibleEventsProperty) {
        List<String> list = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD)
                .getList(eligibleEventsProperty);
        // An empty property gives a new empty list.
        if (list.isEmpty()) {
            return new ArrayList<>();
        }

        List<EligibleEvent> events = new ArrayList<>();
        for (String eventJson : list) {
            EligibleEvent event = getEligibleEvent(eventJson);
            // Entries that failed to parse come back as null and are skipped, so the result can be
            // shorter than the property list.
            if (event != null) {
                events.add(event);
            }
        }
        return events;

    }

    public static List<EligibleEvent> getEligibleEvents(JSONArray eventsJSONArray) {
        if (eventsJSONArray == null || eventsJSONArray.length() == 0) {
            return new ArrayList<>();
        }

        final List<EligibleEvent> eligibleEvents = new ArrayList<>();
        // An element that getString rejects is logged and skipped, and the loop goes on with the
        // next index.
        for (int i = 0; i < eventsJSONArray.length(); i++) {
            try {
                EligibleEvent event = getEligibleEvent(eventsJSONArray.getString(i));
                if (event != null) {
                    eligibleEvents.add(event);
                }
            } catch (JSONException ex) {
                log.error("getEligibleEvents",
                        "got error when parsing eventsJSONArray for eligible events from Arcus", ex);
            }
        }
        return eligibleEvents;
    }

    /**
     * Each entry is read straight into a FeatureEvent; one that fails to parse is logged and left
     * out, and the rest are kept.
     */
    public static List<FeatureEvent> getFeatureEvents(IArcusManagedProperty featureEventsProperty) {
        List<String> list = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD)
                .getList(featureEventsProperty);

        if (list.isEmpty()) {
            return new ArrayList<>();
        }

        List<FeatureEvent> events = new ArrayList<>();

        for (String eventJSON : list) {
            try {
                events.add(OBJECT_MAPPER.readValue(eventJSON, FeatureEvent.class));
            } catch (IOException ex) {
                log.error("getHighPriorityEvents",
                        "got error when parsing white listed features from arcus", ex);
            }
        }
        return events;
    }

    /**
     * Get placement refresh prod strategy.
     */
    public static PlacementRefreshStrategy getPlacementProdStrategy(String placementName) {
        // Looks up the JSON string stored under the placement name in the prod strategy map; an
        // absent placement gives null.
        String jsonString = (String) ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).
                getMap(BlackbirdArcusManagedProperty.PLACEMENT_REFRESH_STRATEGY_PROD).get(placementName);
        log.debug("getPlacementProdStrategy", "strategy json string got is " + jsonString);
        // A missing or empty entry means the placement has no prod strategy, and null is returned.
        if (StringUtils.isEmpty(jsonString)) return null;
        try {
            return OBJECT_MAPPER.readValue(jsonString, PlacementRefreshStrategy.class);
        } catch (IOException e) {
            log.error("getPlacementTestStrategies",
                    "got error when parsing placement refresh prod strategy configuration from Arcus for " + placementName, e);
            return null;
        }
    }

    /**
     * Get placement refresh test strategies.
     */
    public static List<PlacementRefreshStrategy> getPlacementTestStrategies(String placementName) {
        // The test map's entry is a JSON array; the TypeReference keeps the element type, so the
        // result holds PlacementRefreshStrategy objects rather than maps.
        String jsonString = (String) ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).
                getMap(BlackbirdArcusManagedProperty.PLACEMENT_REFRESH_STRATEGY_TEST).get(placementName);
        // No entry, or a parse failure below, gives an empty list rather than null.
        if (StringUtils.isEmpty(jsonString)) return new ArrayList<>();
        try {
            return OBJECT_MAPPER.readValue(jsonString,
                    new TypeReference<List<PlacementRefreshStrategy>>() {});
        } catch (IOException e) {
            log.error("getPlacementTestStrategies",
                    "got error when parsing placement refresh test strategies configuration from Arcus for " + placementName, e);
            return new ArrayList<>();
        }
    }

    /**
     * True only when the prod strategy map exists and holds at least one placement; the test map
     * is not checked.
     */
    public static boolean hasPlacementRefreshStrategyMap() {
        Map<?, ?> map = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD)
                .getMap(BlackbirdArcusManagedProperty.PLACEMENT_REFRESH_STRATEGY_PROD);
        return map != null && !map.isEmpty();
    }

}
