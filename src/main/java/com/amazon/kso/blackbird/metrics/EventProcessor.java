/*
 * Sends a client event for an ad to the trackers that the ad's additional Aviary metadata lists
 * for that event, and counts each outcome twice: once as a BlackbirdMetrics counter and once as a
 * MinervaMetrics counter with dimensions. The constructor registers one URL tracker and one PMET
 * tracker keyed by type, and setEventTracker can replace or add entries later. processEvent looks
 * up the event's string form in the metadata's tracker map and runs each listed tracker with its
 * params. If no PMET entry was listed, it still runs the registered PMET tracker without params.
 * getMarketplaceName supplies the marketplace field for every legacy counter.
 */
package com.amazon.kso.blackbird.metrics;

import com.amazon.kso.blackbird.account.AmazonAccountInfo;
import com.amazon.kso.blackbird.account.AmazonAccountManager;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueManager;
import com.amazon.kso.blackbird.clientEvents.EventIdentifier;
import com.amazon.kso.blackbird.json.AdditionalAviaryMetadata;
import com.amazon.kso.blackbird.json.BlackbirdJsonProcessor;
import com.amazon.kso.blackbird.json.EventTrackerMetadata;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetricDimensions;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;
import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.amazon.kso.blackbird.util.AmazonMarketplace;
import com.amazon.kso.blackbird.util.Utils;
import com.amazon.minerva.client.api.Predefined;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class EventProcessor {

    private static final Logger log = new Logger("kso.EventProcessor");

    private final AmazonAccountManager accountManager;
    /**
     * A plain HashMap, so each type maps to at most one tracker, and lookups for unregistered
     * types such as JAVASCRIPT or UNKNOWN return null.
     */
    private final Map<EventTracker.Type, EventTracker> eventTrackers;

    public EventProcessor(BlackbirdQueueManager queueManager, AmazonAccountManager accountManager) {
        this.accountManager = accountManager;

        // Both trackers share the account manager, and only the URL tracker receives the queue
        // manager.
        final UrlEventTracker urlEventTracker = new UrlEventTracker(queueManager, accountManager);
        final PmetEventTracker pmetEventTracker = new PmetEventTracker(accountManager);
        eventTrackers = new HashMap<>();
        eventTrackers.put(EventTracker.Type.URL, urlEventTracker);
        eventTrackers.put(EventTracker.Type.PMET, pmetEventTracker);
    }

    public void processEvent(EventIdentifier eventId, BlackbirdAd ad) {

        // A null event or ad returns before any metric is recorded and before the PMET fallback at
        // the end, so no tracker runs at all.
        if (eventId == null) {
            log.info("processEvent", "Event identifier is null.");
            return;
        }
        if (ad == null) {
            log.info("processEvent", "event received with null ad. This is expected for merch content.");
            return;
        }

        // This string is both the key into the metadata's tracker map and the event-name
        // dimension, so it must match the keys used in the metadata JSON.
        String eventIdString = eventId.toString();

        AdditionalAviaryMetadata additionalAviaryMetadata =
                BlackbirdJsonProcessor.deserializeAviaryMetadata(ad.getAdditionalAviaryMetadataJsonString());
        // Missing metadata, or metadata without a tracker map, is counted and returns early, which
        // also skips the PMET fallback at the end.
        if (additionalAviaryMetadata == null || additionalAviaryMetadata.getEventTrackersMap() == null) {
            log.info("processEvent", "No additional Aviary metadata found", "Event", eventIdString);
            log.debug("processEvent", "No additional Aviary metadata found", "Event", eventIdString,
                    Utils.getSimpleNameFromClassName(ad.getClass().getName()), ad);
            BlackbirdMetrics.Blackbird.recordCounterMetrics(
                    BlackbirdMetrics.Blackbird.EventProcessorNoAviaryMetadata,
                    new String[]{getMarketplaceName(accountManager)}
            );
            // The Minerva counterpart carries no custom dimensions, only the predefined
            // marketplace and country-of-residence ones, which the anonymous HashSet subclass adds
            // in its initializer.
            MinervaMetrics.getMetrics().recordCounterMetric(
                MinervaBlackbirdMetrics.getMetricsWithDimensions(
                           MinervaBlackbirdMetrics.EventProcessorNoAviaryMetadata.getMetricDef(),
                           new HashSet<Predefined>(){
                               {
                                   add(Predefined.MARKETPLACE_ID);
                                   add(Predefined.COUNTRY_OF_RESIDENCE);
                               }
                           }
                   )
            );
            return;
        }

        // Set when any listed entry is PMET, so the fallback below does not run PMET a second time
        // without params.
        boolean pmetSpecified = false;

        Map<String, List<EventTrackerMetadata>> trackerMetadataMap =
                additionalAviaryMetadata.getEventTrackersMap();
        // A null list means the event has no entry in the map. An empty list skips the loop and
        // records nothing, yet still reaches the PMET fallback.
        List<EventTrackerMetadata> trackerMetadataList = trackerMetadataMap.get(eventIdString);

        if (trackerMetadataList != null) {
            for (EventTrackerMetadata metadata : trackerMetadataList) {
                // A null or unrecognised type string becomes UNKNOWN, which has no registered
                // tracker. For example "javascript" becomes JAVASCRIPT, which is also
                // unregistered, so both take the not-supported branch.
                EventTracker.Type type = EventTracker.Type.getType(metadata.getType());
                if (EventTracker.Type.PMET.equals(type)) {
                    pmetSpecified = true;
                }
                // Every list entry is handled, so a type listed twice runs twice and is counted
                // twice.
                EventTracker tracker = eventTrackers.get(type);
                if (tracker != null) {
                    tracker.execute(eventIdString, ad, metadata.getParams());
                    // The legacy fields are marketplace, type string and event string, in that
                    // order. The count happens only after execute returns, so an exception from a
                    // tracker propagates uncounted and skips the remaining entries and the
                    // fallback.
                    BlackbirdMetrics.Blackbird.recordCounterMetrics(
                            BlackbirdMetrics.Blackbird.EventProcessorExecuted,
                            new String[]{getMarketplaceName(accountManager),
                                    type.toString(), eventIdString}
                    );
                    // The same outcome with the event name and tracker type as custom dimensions,
                    // plus the predefined marketplace and country dimensions.
                    MinervaMetrics.getMetrics().recordCounterMetric(
                            MinervaBlackbirdMetrics.getMetricsWithDimensions(
                                    MinervaBlackbirdMetrics.EventProcessorExecuted.getMetricDef(),
                                    new HashMap<MinervaMetricDimensions, Object>() {{
                                        put(MinervaMetricDimensions.EVENT_NAME, eventIdString);
                                        put(MinervaMetricDimensions.TRACKER_TYPE, type.toString());
                                    }},
                                    new HashSet<Predefined>(){
                                        {
                                            add(Predefined.MARKETPLACE_ID);
                                            add(Predefined.COUNTRY_OF_RESIDENCE);
                                        }
                                    }
                            )
                    );
                } else {
                    log.error("processEvent", String.format("Tracker type %s is not supported", type.toString()));
                    // Uses the same field layout as the executed counter, so an unrecognised input
                    // is recorded with the type string "unknown".
                    BlackbirdMetrics.Blackbird.recordCounterMetrics(
                            BlackbirdMetrics.Blackbird.EventProcessorTrackerTypeNotSupported,
                            new String[]{getMarketplaceName(accountManager),
                                    type.toString(), eventIdString}
                    );
                    MinervaMetrics.getMetrics().recordCounterMetric(
                            MinervaBlackbirdMetrics.getMetricsWithDimensions(
                                    MinervaBlackbirdMetrics.EventProcessorTrackerTypeNotSupported.getMetricDef(),
                                    new HashMap<MinervaMetricDimensions, Object>() {{
                                        put(MinervaMetricDimensions.EVENT_NAME, eventIdString);
                                        put(MinervaMetricDimensions.TRACKER_TYPE, type.toString());
                                    }},
                                    new HashSet<Predefined>(){
                                        {
                                            add(Predefined.MARKETPLACE_ID);
                                            add(Predefined.COUNTRY_OF_RESIDENCE);
                                        }
                                    }
                            )
                    );
                }
            }
        } else {
            log.info("processEvent", "No tracker metadata found", "Event", eventIdString);
            log.debug("processEvent", "No tracker metadata found", "Event", eventIdString,
                    Utils.getSimpleNameFromClassName(ad.getClass().getName()), ad);
            // Unlike the other legacy counters, this one packs marketplace and event into a single
            // colon-joined field. For example, marketplace "Other" and event "impression" give
            // "Other:impression".
            BlackbirdMetrics.Blackbird.recordCounterMetrics(
                    BlackbirdMetrics.Blackbird.EventProcessorNoTrackerMetadata,
                    new String[]{getMarketplaceName(accountManager)
                            + ":" + eventIdString}
            );
            MinervaMetrics.getMetrics().recordCounterMetric(
                    MinervaBlackbirdMetrics.getMetricsWithDimensions(
                            MinervaBlackbirdMetrics.EventProcessorNoTrackerMetadata.getMetricDef(),
                            new HashMap<MinervaMetricDimensions, Object>() {{
                                put(MinervaMetricDimensions.EVENT_NAME, eventIdString);
                            }},
                            new HashSet<Predefined>(){
                                {
                                    add(Predefined.MARKETPLACE_ID);
                                    add(Predefined.COUNTRY_OF_RESIDENCE);
                                }
                            }
                    )
            );
        }
        // Reached only when the metadata and its tracker map exist, including when the event had
        // no tracker list. The two-argument execute passes the tracker no params.
        if (!pmetSpecified && eventTrackers.get(EventTracker.Type.PMET) != null) {
            // ensure PMET always fires
            eventTrackers.get(EventTracker.Type.PMET).execute(eventIdString, ad);
        }
    }

    // If the tracker already exists in the map it will be replaced with the tracker supplied.
    protected void setEventTracker(EventTracker.Type type, EventTracker tracker) {
        // This is the only way to register trackers for JAVASCRIPT or UNKNOWN. Putting a null
        // tracker for PMET makes listed PMET entries take the not-supported branch and also
        // disables the fallback.
        eventTrackers.put(type, tracker);
    }

    /**
     * Marketplace name of the account's PFM; "Other" while no account info is available.
     */
    static String getMarketplaceName(AmazonAccountManager accountManager) {
        // A missing account info passes a null PFM to the name lookup instead of throwing.
        final AmazonAccountInfo amazonAccountInfo = accountManager.getAmazonAccountInfo();
        return AmazonMarketplace.getNameForPFM(amazonAccountInfo != null ? amazonAccountInfo.getPfm() : null);
    }
}
