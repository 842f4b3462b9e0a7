/*
 * Holds built-in defaults for three queue settings, as lists of JSONObjects: event dependences,
 * per-priority batch sizes with their event lists, and per-priority thread pool sizes. It also
 * turns such lists into the live maps of ParkingQueueManager, BlackbirdQueueManager and
 * ThreadPoolExecutorManager. Each update method takes an untyped attribute value, casts it to
 * List<JSONObject> and builds fresh maps from every entry. It installs them through the manager's
 * setters only after the whole list has been read, so a JSONException midway is logged and the
 * manager keeps its earlier maps. Key names written by the defaults must match the key constants
 * read by the update methods.
 */
package com.amazon.kso.blackbird.blackbirdQueues;

import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueManager.PRIORITY;
import com.amazon.kso.blackbird.jsEventsTracking.EligibleEvent;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.util.ArcusUtil;
import com.amazon.kso.blackbird.util.PausableThreadPoolExecutor;
import com.google.common.collect.HashBiMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import lombok.Data;
import lombok.NonNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlackbirdQueueArcusConfig {
    /**
     * Keys read from each JSONObject by the update methods; the default builders write the same
     * keys, some as string literals, so renaming a constant without changing those literals breaks
     * parsing of the defaults.
     */
    private static final String DEPENDENT = "dependent";
    private static final String EVENTS_KEY = "events";
    private static final String MAX_POOL_SIZE_KEY = "maxPoolSize";
    private static final String CORE_POOL_SIZE_KEY = "corePoolSize";
    private static final String BATCH_SIZE_KEY = "batchSize";
    private static final String PRIORITY_KEY = "priority";
    private static final String HOST = "host";

    private static final Logger log = new Logger("kso.BlackbirdQueueArcusConfiguration");

    public static final List<JSONObject> EVENTS_DEPENDENCE_MAP = getEventsDependenceMapDefaultValue();
    private static List<JSONObject> getEventsDependenceMapDefaultValue() {
        List<JSONObject> eventDependenceJO = new ArrayList<>();
        // Each entry is a JSONObject whose "host" and "dependent" values are still JSON text;
        // updateEventsDependenceMap reads them back as Strings and passes each to
        // ArcusUtil.getEligibleEvent.
        eventDependenceJO.add(new JSONObject(new HashMap<String, String>() {{
            put("host", "{\"eventName\": \"ImpressionReportEvent\",\"adRequestContext\": \"LauncherAdRequestContext\",\"hasAdObject\": true,\"type\": \"\" }");
            put("dependent", "{\"eventName\": \"ClickReportEvent\",\"adRequestContext\": \"LauncherAdRequestContext\",\"hasAdObject\": true,\"type\": \"\" }");
        }}));
        eventDependenceJO.add(new JSONObject(new HashMap<String, String>() {{
            put("host", "{\"eventName\": \"ImpressionReportEvent\",\"adRequestContext\": \"EpgAdRequestContext\",\"hasAdObject\": true,\"type\": \"\" }");
            put("dependent", "{\"eventName\": \"ClickReportEvent\",\"adRequestContext\": \"EpgAdRequestContext\",\"hasAdObject\": true,\"type\": \"\" }");
        }}));
        eventDependenceJO.add(new JSONObject(new HashMap<String, String>() {{
            put("host", "{\"eventName\": \"ImpressionReportEvent\",\"adRequestContext\": \"ScreensaverAdRequestContext\",\"hasAdObject\": true,\"type\": \"\" }");
            put("dependent", "{\"eventName\": \"ClickReportEvent\",\"adRequestContext\": \"ScreensaverAdRequestContext\",\"hasAdObject\": true,\"type\": \"\" }");
        }}));
        eventDependenceJO.add(new JSONObject(new HashMap<String, String>() {{
            put("host", "{\"eventName\": \"impression_Regular\",\"adRequestContext\": \"LauncherAdRequestContext\",\"hasAdObject\": false,\"type\": \"rankerAd\" }");
            put("dependent", "{\"eventName\": \"click\",\"adRequestContext\": \"LauncherAdRequestContext\",\"hasAdObject\": false,\"type\": \"rankerAd\" }");
        }}));
        eventDependenceJO.add(new JSONObject(new HashMap<String, String>() {{
            put("host", "{\"eventName\": \"impression_Regular\",\"adRequestContext\": \"LauncherAdRequestContext\",\"hasAdObject\": true,\"type\": \"blackbirdAd\" }");
            put("dependent", "{\"eventName\": \"click\",\"adRequestContext\": \"LauncherAdRequestContext\",\"hasAdObject\": true,\"type\": \"blackbirdAd\" }");
        }}));
        return eventDependenceJO;
    }

    /**
     * Default batching per priority: ZERO batches 1 item, ONE and TWO batch 10, THREE batches 50;
     * ZERO and THREE list no events, so by default this setting maps no event to them.
     */
    public static final List<JSONObject> PRIORITY_TO_EVENTS_AND_BATCH_SIZE_MAP = getEventsPriorityBatchSizeMapDefaultValue();
    private static List<JSONObject> getEventsPriorityBatchSizeMapDefaultValue() {
        List<JSONObject> defaultValueEventPriorityJO = new ArrayList<>();
        defaultValueEventPriorityJO.add(new JSONObject(new HashMap<String, Object>() {{
            put(PRIORITY_KEY, PRIORITY.ZERO.getPriority());
            put(BATCH_SIZE_KEY, 1);
            // The events value here is an empty anonymous ArrayList;
            // updateEventsPriorityBatchSizeMap casts the events value to JSONArray, so the stored
            // form must be a JSONArray.
            put(EVENTS_KEY, new ArrayList<String>(){});
        }}));
        defaultValueEventPriorityJO.add(new JSONObject(new HashMap<String, Object>() {{
            put(PRIORITY_KEY, PRIORITY.ONE.getPriority());
            put(BATCH_SIZE_KEY, 10);
            // Each string is one event descriptor with eventName, adRequestContext, hasAdObject
            // and type; the same eventName appears under several contexts and ad flags, and each
            // combination is a separate entry.
            put(EVENTS_KEY, new ArrayList<String>(){{
                add("{\"eventName\": \"ImpressionReportEvent\",\"adRequestContext\": \"LauncherAdRequestContext\",\"hasAdObject\": true,\"type\": \"\" }");
                add("{\"eventName\": \"ClickReportEvent\",\"adRequestContext\": \"LauncherAdRequestContext\",\"hasAdObject\": true,\"type\": \"\" }");
                add("{\"eventName\": \"ImpressionReportEvent\",\"adRequestContext\": \"EpgAdRequestContext\",\"hasAdObject\": true,\"type\": \"\" }");
                add("{\"eventName\": \"ClickReportEvent\",\"adRequestContext\": \"EpgAdRequestContext\",\"hasAdObject\": true,\"type\": \"\" }");
                add("{\"eventName\": \"MeasurablePixelReportEvent\",\"adRequestContext\": \"LauncherAdRequestContext\",\"hasAdObject\": true,\"type\": \"\" }");
                add("{\"eventName\": \"impression_Regular\",\"adRequestContext\": \"LauncherAdRequestContext\",\"hasAdObject\": true,\"type\": \"blackbirdAd\" }");
                add("{\"eventName\": \"click\",\"adRequestContext\": \"LauncherAdRequestContext\",\"hasAdObject\": true,\"type\": \"blackbirdAd\" }");
                add("{\"eventName\": \"impression_Regular\",\"adRequestContext\": \"LauncherAdRequestContext\",\"hasAdObject\": false,\"type\": \"rankerAd\" }");
                add("{\"eventName\": \"click\",\"adRequestContext\": \"LauncherAdRequestContext\",\"hasAdObject\": false,\"type\": \"rankerAd\" }");
                add("{\"eventName\": \"ImpressionReportEvent\",\"adRequestContext\": \"ScreensaverAdRequestContext\",\"hasAdObject\": true,\"type\": \"\" }");
                add("{\"eventName\": \"ClickReportEvent\",\"adRequestContext\": \"ScreensaverAdRequestContext\",\"hasAdObject\": true,\"type\": \"\" }");
                add("{\"eventName\": \"ImpressionReportEvent\",\"adRequestContext\": \"OobeClientContext\",\"hasAdObject\": false,\"type\": \"\" }");
                add("{\"eventName\": \"ClickReportEvent\",\"adRequestContext\": \"OobeClientContext\",\"hasAdObject\": false,\"type\": \"\" }");
            }});
        }}));
        defaultValueEventPriorityJO.add(new JSONObject(new HashMap<String, Object>() {{
            put(PRIORITY_KEY, PRIORITY.TWO.getPriority());
            put(BATCH_SIZE_KEY, 10);
            put(EVENTS_KEY, new ArrayList<String>(){{
                add("{\"eventName\": \"ViewabilityReportEvent\",\"adRequestContext\": \"LauncherAdRequestContext\",\"hasAdObject\": true,\"type\": \"\" }");
                add("{\"eventName\": \"SelectionReportEvent\",\"adRequestContext\": \"LauncherAdRequestContext\",\"hasAdObject\": true,\"type\": \"\" }");
                add("{\"eventName\": \"MiniDetailReportEvent\",\"adRequestContext\": \"LauncherAdRequestContext\",\"hasAdObject\": true,\"type\": \"\" }");
                add("{\"eventName\": \"VideoStateReportEvent\",\"adRequestContext\": \"LauncherAdRequestContext\",\"hasAdObject\": true,\"type\": \"\" }");
                add("{\"eventName\": \"impression_GROUPM\",\"adRequestContext\": \"LauncherAdRequestContext\",\"hasAdObject\": true,\"type\": \"blackbirdAd\" }");
                add("{\"eventName\": \"impression_MRC\",\"adRequestContext\": \"LauncherAdRequestContext\",\"hasAdObject\": true,\"type\": \"blackbirdAd\" }");
                add("{\"eventName\": \"selection\",\"adRequestContext\": \"LauncherAdRequestContext\",\"hasAdObject\": true,\"type\": \"blackbirdAd\" }");
                add("{\"eventName\": \"impression_GROUPM\",\"adRequestContext\": \"LauncherAdRequestContext\",\"hasAdObject\": false,\"type\": \"rankerAd\" }");
                add("{\"eventName\": \"impression_MRC\",\"adRequestContext\": \"LauncherAdRequestContext\",\"hasAdObject\": false,\"type\": \"rankerAd\" }");
                add("{\"eventName\": \"selection\",\"adRequestContext\": \"LauncherAdRequestContext\",\"hasAdObject\": false,\"type\": \"rankerAd\" }");
                add("{\"eventName\": \"ViewabilityReportEvent\",\"adRequestContext\": \"ScreensaverAdRequestContext\",\"hasAdObject\": true,\"type\": \"\" }");
                add("{\"eventName\": \"VideoErrorReportEvent\",\"adRequestContext\": \"ScreensaverAdRequestContext\",\"hasAdObject\": true,\"type\": \"\" }");
                add("{\"eventName\": \"VideoStateReportEvent\",\"adRequestContext\": \"ScreensaverAdRequestContext\",\"hasAdObject\": true,\"type\": \"\" }");
                add("{\"eventName\": \"ViewabilityReportEvent\",\"adRequestContext\": \"OobeClientContext\",\"hasAdObject\": false,\"type\": \"\" }");
                add("{\"eventName\": \"SelectionReportEvent\",\"adRequestContext\": \"OobeClientContext\",\"hasAdObject\": false,\"type\": \"\" }");
                add("{\"eventName\": \"CheckedReportEvent\",\"adRequestContext\": \"OobeClientContext\",\"hasAdObject\": false,\"type\": \"\" }");
                add("{\"eventName\": \"InstrPixelReportEvent\",\"adRequestContext\": \"LauncherAdRequestContext\",\"hasAdObject\": true, \"type\": \"\" }");
            }});
        }}));
        defaultValueEventPriorityJO.add(new JSONObject(new HashMap<String, Object>() {{
            put(PRIORITY_KEY, PRIORITY.THREE.getPriority());
            put(BATCH_SIZE_KEY, 50);
            put(EVENTS_KEY, new ArrayList<String>(){});
        }}));
        return defaultValueEventPriorityJO;
    }

    /**
     * Default thread sizes: one thread for ZERO and THREE, two for ONE and TWO, with core size
     * equal to max size in every entry.
     */
    public static final List<JSONObject> PRIORITY_TO_THREADS_MAP = getPriorityThreadsMapDefaultValue();
    private static List<JSONObject> getPriorityThreadsMapDefaultValue(){
        List<JSONObject> defaultPriorityThreadJO = new ArrayList<>();
        defaultPriorityThreadJO.add(new PriorityThreadDetails(PRIORITY.ZERO.getPriority(),1,1).getJSONObject());
        defaultPriorityThreadJO.add(new PriorityThreadDetails(PRIORITY.ONE.getPriority(),2,2).getJSONObject());
        defaultPriorityThreadJO.add(new PriorityThreadDetails(PRIORITY.TWO.getPriority(),2,2).getJSONObject());
        defaultPriorityThreadJO.add(new PriorityThreadDetails(PRIORITY.THREE.getPriority(),1,1).getJSONObject());
        return defaultPriorityThreadJO;
    }

    /**
     * Rebuilds the dependence setting from a list of host/dependent objects. Each host maps to its
     * dependent in a bidirectional map and gets its own empty parking map keyed by String; both
     * maps replace the manager's only after the loop. Lombok's check makes a null
     * parkingQueueManager throw NullPointerException.
     */
    static void updateEventsDependenceMap(final Object arcusAttrValue, @NonNull ParkingQueueManager parkingQueueManager) {
        try {
            List<JSONObject> jsonObjects = (List<JSONObject>) arcusAttrValue;
            HashBiMap<EligibleEvent, EligibleEvent> eventHostDependentMap = HashBiMap.create();
            HashMap<EligibleEvent, ConcurrentHashMap<String, ConcurrentLinkedQueue<ParkableTask>>> parkingMap = new HashMap<>();
            for (JSONObject jo : jsonObjects) {
                EligibleEvent eventHost = ArcusUtil.getEligibleEvent((String) jo.get(HOST));
                EligibleEvent eventDependent = ArcusUtil.getEligibleEvent((String) jo.get(DEPENDENT));
                // HashBiMap keeps values unique: a repeated host overwrites its earlier dependent,
                // while a dependent already bound to a different host makes put throw
                // IllegalArgumentException, which this method does not catch.
                eventHostDependentMap.put(eventHost, eventDependent);
                // Parking maps exist only for hosts; a host listed twice gets a fresh empty map
                // that replaces the one from its earlier entry.
                parkingMap.put(eventHost, new ConcurrentHashMap<>());
            }
            parkingQueueManager.setEventTypeDependenceMap(eventHostDependentMap);
            parkingQueueManager.setEventsDependenceMap(parkingMap);
        } catch (JSONException e) {
            log.error("updateEventsDependenceMap", "Exception while updating EventsDependence map in ParkingQueueManager from arcus", e);
        }
    }

    /**
     * Rebuilds the per-priority queues and the event-to-priority lookup. Each entry creates a new
     * BlackbirdPriorityQueue with its batch size, so the setters replace the manager's queue
     * objects with new ones. Every listed event is mapped to that entry's priority.
     */
    static void updateEventsPriorityBatchSizeMap(final Object arcusAttrValue, BlackbirdQueueManager manager) {
        try {
            HashMap<PRIORITY,BlackbirdPriorityQueue> priorityQueueHashMap = new HashMap<>();
            HashMap<EligibleEvent, PRIORITY> eventsMap = new HashMap<>();
            List<JSONObject> jsonObjects = (List<JSONObject>) arcusAttrValue;
            for (JSONObject jo : jsonObjects) {
                // The priority number is used as an index into PRIORITY.values(), so it must equal
                // the constant's position: 0 selects the first constant and 3 the fourth. A number
                // outside the range throws ArrayIndexOutOfBoundsException, which is not caught.
                PRIORITY priority = PRIORITY.values()[(Integer) jo.get(PRIORITY_KEY)];
                Integer batchSize = (Integer) jo.get(BATCH_SIZE_KEY);
                priorityQueueHashMap.put(priority, new BlackbirdPriorityQueue(manager, priority, batchSize));
                JSONArray eventsArray = (JSONArray) jo.get(EVENTS_KEY);
                List<EligibleEvent> events = ArcusUtil.getEligibleEvents(eventsArray);
                for (EligibleEvent event : events) {
                    // An event listed under two priorities keeps the one from the later entry,
                    // since put overwrites.
                    eventsMap.put(event, priority);
                }
            }
            manager.setPriorityQueueMap(priorityQueueHashMap);
            manager.setEventPriorityMap(eventsMap);
        } catch (JSONException e) {
            // A JSONException is logged only at debug level here, unlike the error level used by
            // the other two update methods.
            log.debug("updateEventsPriorityBatchSizeMap", "Exception thrown when updating BlackbirdQueueManager HashMaps from arcus", e);
        }
    }

    /**
     * Builds one new PausableThreadPoolExecutor per listed priority from its core and max sizes
     * and installs the whole map in the manager at once; each call creates new executor instances.
     */
    static void updatePriorityToThreadDetailsMap(final Object arcusAttVal, ThreadPoolExecutorManager manager) {
        try {
            int corePoolSize, maxPoolSize;
            HashMap<PRIORITY, PausableThreadPoolExecutor> priorityExecutorHashMap = new HashMap<>();
            List<JSONObject> jsonObjects = (List<JSONObject>) arcusAttVal;
            for (JSONObject jo : jsonObjects) {
                PRIORITY p = PRIORITY.values()[(Integer) jo.get(PRIORITY_KEY)];
                // Both casts need Integer values; the defaults from PriorityThreadDetails store
                // ints, which are autoboxed to Integer.
                corePoolSize = (Integer) jo.get(CORE_POOL_SIZE_KEY);
                maxPoolSize = (Integer) jo.get(MAX_POOL_SIZE_KEY);

                // After the two sizes come a keep-alive of 1 second, a LinkedBlockingQueue created
                // without a capacity (so unbounded) as the work queue, and the string
                // "NetAwarePool"; every priority gets these same values.
                priorityExecutorHashMap.put(p, new PausableThreadPoolExecutor(
                        corePoolSize, // core pool size
                        maxPoolSize, // max pool size
                        1,
                        TimeUnit.SECONDS,
                        new LinkedBlockingQueue(),//work queue
                        "NetAwarePool"));
            }
            manager.setPriorityExecutorMap(priorityExecutorHashMap);
        } catch (JSONException e) {
            log.error("updatePriorityToThreadMap", "Exception while updating ThreadPoolExecutorManager maps from arcus", e);
        }
    }

    /**
     * Thread pool sizes for one queue priority, used to build the default thread configuration.
     */
    @Data
    protected static class PriorityThreadDetails {
        int priority;
        int corePoolSize;
        int maxPoolSize;

        public PriorityThreadDetails(int priority, int corePoolSize, int maxPoolSize) {
            this.priority = priority;
            this.corePoolSize = corePoolSize;
            this.maxPoolSize = maxPoolSize;
        }

        /**
         * Writes the values under "priority", "corePoolSize" and "maxPoolSize", which must match
         * PRIORITY_KEY, CORE_POOL_SIZE_KEY and MAX_POOL_SIZE_KEY as read by
         * updatePriorityToThreadDetailsMap. The ints are autoboxed to Integer, which that method's
         * casts require.
         */
        JSONObject getJSONObject() {
            return new JSONObject(new HashMap<String, Object>() {{
                put("priority", priority);
                put("corePoolSize", corePoolSize);
                put("maxPoolSize", maxPoolSize);
            }});
        }
    }
}
