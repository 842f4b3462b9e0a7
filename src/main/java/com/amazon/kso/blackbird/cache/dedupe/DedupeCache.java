/*
 * Decides whether an incoming event or merch impression was already seen, so callers can drop
 * repeats. Events are keyed by prefix, a space and the bid id, and kept in an in-memory
 * synchronized set that is reloaded from the slash-delimited shared-preference string when it is
 * empty or grows past an Arcus cap. New keys go into the set at once and are handed to one
 * background thread, which passes them to EventDedupeSharedPrefManager to persist. Merch
 * impressions are kept only in memory, as a map from report metadata to the time last accepted,
 * with a TTL and a sweep of expired entries when the map grows too large.
 */
package com.amazon.kso.blackbird.cache.dedupe;

import android.content.Context;

import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;
import com.amazon.kso.blackbird.cevicheEvent.CevicheAd;
import com.amazon.kso.blackbird.clientEvents.handlers.reporting.ReportingUtils;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.metrics.Metrics;
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetricDimensions;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;
import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.amazon.kso.blackbird.service.events.BaseEvent;
import com.amazon.kso.blackbird.util.SharedPrefKey;
import com.amazon.kso.blackbird.util.SharedPreferencesUtils;
import com.amazon.kso.blackbird.util.Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import lombok.NonNull;

import org.apache.commons.lang.StringUtils;

public class DedupeCache {

    /**
     * Lazily created singleton, assigned only inside getInstance under the class lock.
     */
    private static DedupeCache mDedupeCache;

    private static final Logger log = new Logger("kso." +
            Utils.getSimpleNameFromClassName(DedupeCache.class.getName()));

    /*
    Set to store duplicating values when multiple events are being triggered with the same
    bid Id.
     */
    private Set<String> eventDedupeSet;

    /**
     * Joins prefix and bid id into one key; for example, prefix "click" and bid "b1" give "click
     * b1".
     */
    protected static final String DEDUPE_ENTRY_SPACER = " ";

    /**
     * Separates keys in the persisted string, for example "click b1/view b2", which is split back
     * into entries on reload.
     */
    protected static final String DEDUPE_ENTRY_DELIMITER = "/";

    /**
     * cleanUpMerchImpressionDedupeMap compares these values with epoch seconds, so the currentTime
     * given to isDuplicateMerchImpression is expected in the same unit.
     */
    private Map<String, Long> merchImpressionDedupeMap;

    /**
     * One worker thread moves persistence off the caller's thread and hands keys to the manager in
     * the order they were added.
     */
    private final Executor SHARED_PREF_UPDATE_EXEC;

    private DedupeCache() {
        // Synchronized wrappers guard single operations, and the public methods also lock the
        // instance.
        eventDedupeSet = Collections.synchronizedSet(new HashSet<String>());
        merchImpressionDedupeMap = Collections
            .<String, Long>synchronizedMap(new HashMap<String, Long>());
        SHARED_PREF_UPDATE_EXEC = Executors.newSingleThreadExecutor();
    }

    /**
     * Each delimited entry becomes one member of a new set, and repeated entries collapse into
     * one.
     */
    private Set<String> getDedupeSetFromSharedPref(@NonNull Context context) {
        String existingBidIdSetString = SharedPreferencesUtils
                .getStringSharedPrefValue(context, SharedPrefKey.EVENT_DEDUPE_DATA);
        String[] bidIdStringArray = existingBidIdSetString.split(DEDUPE_ENTRY_DELIMITER);

        HashSet<String> bidIdSet = new HashSet<>();
        Collections.addAll(bidIdSet, bidIdStringArray);
        return bidIdSet;
    }

    /**
     * The set is replaced with the persisted contents, not merged with them. With a cap of 1000, a
     * set of 1001 keys is reloaded, and so is an empty one. Callers read the field afterwards, not
     * the return value.
     */
    private Set<String> updateEventDedupeSet(@NonNull Context context) {
        long incomingEventPrefixCount = eventDedupeSet.size();
        boolean reInitCondition =
                incomingEventPrefixCount >
                        ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getInteger
                                (BlackbirdArcusManagedProperty.MAX_IN_MEMORY_SET_SIZE);

        if (eventDedupeSet.isEmpty() || reInitCondition) {
            log.debug("getEventDedupeSet", "Initialize eventDedupeSet from shared preference");
            eventDedupeSet = Collections
                    .synchronizedSet(getDedupeSetFromSharedPref(context));
        }
        return eventDedupeSet;
    }

    /**
     * Synchronized on the class, so concurrent first calls still create only one instance.
     */
    public static synchronized DedupeCache getInstance() {
        if (mDedupeCache == null) {
            mDedupeCache = new DedupeCache();
        }
        return mDedupeCache;
    }

    /**
     * Read from Arcus on every call, so a config change takes effect on the next comparison.
     */
    private static Long getTTLForFRMerch(){
        return ArcusManager.getInstance(ArcusManagerType.BLACKBIRD)
            .getLong(BlackbirdArcusManagedProperty.TIME_FOR_DEDUPE_MERCH_IMPRESSION_SECONDS);
    }

    /**
     * Null ads and CevicheAd always qualify. Any other ad qualifies only when
     * DEDUPE_EVENTS_WITH_AD is true and the placement is in the configured set, so with a set of
     * {"home"}, placement "detail" returns false.
     */
    private static boolean isEventEligibleForDedupe(BlackbirdAd ad, String placement) {
        if (ad != null && !(ad instanceof CevicheAd)) {
            // Check arcus to see whether the events with ads should be de-duped for AdX cases.
            // Returns true if the events with ad should be de-duped, and false otherwise
            boolean shouldDedupeEventWithAd = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD)
                .getBoolean(BlackbirdArcusManagedProperty.DEDUPE_EVENTS_WITH_AD);
            if (shouldDedupeEventWithAd) {
                // Check whether the placement is one of the placements specified in Arcus
                Set<String> validPlacementsToDedupe =
                    new HashSet<>(ArcusManager.getInstance(ArcusManagerType.BLACKBIRD)
                        .getSet(BlackbirdArcusManagedProperty.VALID_PLACEMENTS_TO_DEDUPE_FOR_EVENTS_WITH_AD));
                if (!validPlacementsToDedupe.contains(placement)) {
                    log.debug("isEventEligibleForDedupe", "VALID_PLACEMENTS_TO_DEDUPE_FOR_EVENTS_WITH_AD does not contain this placement : " + placement+", ignoring further check");
                    return false;
                }
            } else {
                log.debug("isEventEligibleForDedupe", "Event contains ad and DEDUPE_EVENTS_WITH_AD is set to false on Arcus, " +
                    "ignoring further check");
                return false;
            }
        }
        return true;
    }

    // The prefix parameter is used as an additional identifier to distinguish between merch
    // impression and normal engagement events.
    public synchronized boolean isDuplicateEvent(@NonNull Context context, @NonNull BaseEvent incomingEvent,
            @NonNull String eventPrefix) {

        // Events without a bid id, or ineligible ones, are never treated as duplicates and are not
        // recorded.
        BlackbirdAd incomingAd = incomingEvent.getAd();
        String incomingEventPlacement = ReportingUtils.getPlacementName(incomingEvent);
        String bidId = ReportingUtils.getBidId(incomingEvent);
        if (StringUtils.isEmpty(bidId) || !isEventEligibleForDedupe(incomingAd, incomingEventPlacement)) {
            return false;
        }

        // Declared final so the background Runnable below can capture it.
        final String uniqueEventBidIdKey = eventPrefix + DEDUPE_ENTRY_SPACER + bidId;
        // Must run before the lookup, because it may swap eventDedupeSet for the set loaded from
        // shared preferences.
        updateEventDedupeSet(context);
        // A hit records metrics tagged with placement and prefix, and leaves the set unchanged.
        if (eventDedupeSet.contains(uniqueEventBidIdKey)) {
            Metrics.getMetrics().recordCounterMetrics(BlackbirdMetrics.Blackbird.getMetricsWithFields(
                BlackbirdMetrics.Blackbird.EventDeduped, incomingEventPlacement, eventPrefix));
            MinervaMetrics.getMetrics().recordCounterMetric(
                MinervaBlackbirdMetrics.getMetricsWithDimensions(MinervaBlackbirdMetrics.EventDeduped.getMetricDef(),
                    new HashMap<MinervaMetricDimensions, Object>() {
                    {
                      put(MinervaMetricDimensions.PLACEMENT_NAME, incomingEventPlacement);
                      put(MinervaMetricDimensions.EVENT_PREFIX, eventPrefix);
                    }
                  }));
            log.debug("isDuplicateEvent", "Ignoring the following event since it's duplicated : " +
                    incomingEvent);
            return true;
        } else {
            // Added to memory first, so a repeat arriving before the persisted write finishes is
            // still caught.
            eventDedupeSet.add(uniqueEventBidIdKey);
            SHARED_PREF_UPDATE_EXEC.execute(new Runnable() {
                @Override
                public void run() {
                    EventDedupeSharedPrefManager.getInstance(context)
                            .updateEventDedupeSharedPref(uniqueEventBidIdKey);
                }
            });
        }
        return false;
    }

    /**
     * Trace with a TTL of 60 and a stored time of 100: at 150 the age is 50, so it returns true
     * and keeps 100. At 161 the age is 61, so the time is reset to 161 and it returns false. A
     * duplicate never refreshes the timestamp, so the window runs from the last accepted time.
     */
    public synchronized boolean isDuplicateMerchImpression(@NonNull final String reportMetadata, long currentTime) {
        // 1. Make a decision of whether reportMetadata is a duplicate or not.
        // 2. If found duplicate, return true. If found fresh or expired, return false.
        // 3. If entry is expired, update timestamp.
        // 4. If key not exists, update the map with new timestamp and return false.

        // If we found an entry with the same key, then check if the entry is still valid (i.e not expired).
        if(merchImpressionDedupeMap.containsKey(reportMetadata)){
            // The comparison is inclusive, so an entry whose age equals the TTL still counts as a
            // duplicate.
            if((currentTime - merchImpressionDedupeMap.get(reportMetadata)) <= getTTLForFRMerch()){
                // found duplicate. dedupe as long as entry is valid (i.e. not expired).
                Metrics.getMetrics().recordCounterMetric(BlackbirdMetrics.Blackbird.MerchImpressionDeduped);
                MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.MerchImpressionDeduped.getMetricDef());
                log.debug("[isDuplicateMerchImpression]", String.format("map size = %s, found duplicate: %s",
                        merchImpressionDedupeMap.size(), reportMetadata));
                return true;
            }else {
                // entry is expired. refresh timestamp (TTL).
                log.debug("[isDuplicateMerchImpression]", String.format("map size = %s, refreshing ttl for: %s",
                        merchImpressionDedupeMap.size(), reportMetadata));
                merchImpressionDedupeMap.put(reportMetadata, currentTime);
            }
        } else {
            log.debug("[isDuplicateMerchImpression]", String.format("map size = %s, adding new record: %s",
                    merchImpressionDedupeMap.size(), reportMetadata));
            merchImpressionDedupeMap.put(reportMetadata, currentTime);

            // check if need cleanup
            int maxCapacity = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD)
                    .getInteger(BlackbirdArcusManagedProperty.MAX_MERCH_IMPRESSION_DEDUPE_MAP_SIZE);
            // Only expired entries are removed, so the map can stay above the cap when every entry
            // is still fresh.
            if(merchImpressionDedupeMap.size() > maxCapacity){
                log.debug("[isDuplicateMerchImpression]", String.format("map size = %s, dedup cache clean up started. capacity = %s",
                        merchImpressionDedupeMap.size(),maxCapacity));
                cleanUpMerchImpressionDedupeMap();
            }
        }
        return false;
    }

    private void cleanUpMerchImpressionDedupeMap(){
        // Uses the wall clock, not the currentTime given to the caller, to judge expiry.
        long now = System.currentTimeMillis() / 1000L;
        Map<String,Long> merchImpressionTemp = new HashMap<>();
        for(Map.Entry<String,Long> entry : merchImpressionDedupeMap.entrySet()){
            // keep only entries that are not expired
            if((now - entry.getValue()) < getTTLForFRMerch()){
                merchImpressionTemp.put(entry.getKey(), entry.getValue());
            }
        }
        // Rebuilt as a new wrapped map. This runs inside the synchronized
        // isDuplicateMerchImpression, so other synchronized methods on this instance cannot see
        // the map half swapped.
        merchImpressionDedupeMap = Collections.<String, Long>synchronizedMap(merchImpressionTemp);
        Metrics.getMetrics().recordCounterMetric(BlackbirdMetrics.Blackbird.MerchImpressionDedupeEntryCleanedUp);
        MinervaMetrics.getMetrics().recordCounterMetric(
            MinervaBlackbirdMetrics.MerchImpressionDedupeEntryCleanedUp.getMetricDef());
        log.debug("cleanUpMerchImpressionDedupeMap", "Cleanup completed.");
    }

    /**
     * Package-private. It wraps the given map without copying it, so later changes through either
     * reference show in both.
     */
    void setMerchImpressionDedupeMap(Map<String,Long> merchImpressionDedupeMap) {
        this.merchImpressionDedupeMap = Collections.<String, Long>synchronizedMap(merchImpressionDedupeMap);
    }
}
