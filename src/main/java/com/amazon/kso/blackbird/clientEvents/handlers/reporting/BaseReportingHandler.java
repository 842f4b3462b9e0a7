/*
 * Decides how a batch of queued reporting events turns into network tasks, and feeds single events
 * into the queue. processEvent checks its input, runs the preProcessEvent hook and hands a
 * BlackbirdQueueEvent to the queue manager. getNetworkTasks uses only the first event of a batch
 * to pick a path. Third-party events, and events that are not on the configured JS blacklist, go
 * to getJSReportTask; every other event goes to the subclass's getJavaReportTask. getJSReportTask
 * sends third-party events to the generator's 3P builder. Otherwise it resolves a 1P script URL,
 * records started or not-started counters and asks the generator for 1P tasks.
 */
package com.amazon.kso.blackbird.clientEvents.handlers.reporting;

import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueEvent;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueManager;
import com.amazon.kso.blackbird.blackbirdQueues.NetworkTask;
import com.amazon.kso.blackbird.clientEvents.handlers.BaseHandler;
import com.amazon.kso.blackbird.jsEventsTracking.EligibleEvent;
import com.amazon.kso.blackbird.jsEventsTracking.JSReportTaskGenerator;
import com.amazon.kso.blackbird.json.AdditionalAviaryMetadata;
import com.amazon.kso.blackbird.json.BlackbirdJsonProcessor;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.metrics.MetricDef;
import com.amazon.kso.blackbird.metrics.Metrics;
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetricDimensions;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;
import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.amazon.kso.blackbird.service.ads.TileAd;
import com.amazon.kso.blackbird.service.ads.adContexts.AdRequestContext;
import com.amazon.kso.blackbird.service.events.BaseEvent;
import com.amazon.kso.blackbird.service.events.GenericReportEvent;
import com.amazon.kso.blackbird.service.utils.Utils;
import com.amazon.kso.blackbird.util.ArcusUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import lombok.NonNull;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;

/**
 * Base Reporting Handler
 */
public abstract class BaseReportingHandler extends BaseHandler {

    /**
     * placement info found in additionalInfo
     **/
    private static final String RANKER_AD_KEY = "rankerAd";
    private static final String RANKER_MERCH_KEY = "rankerMerch";
    private static final String BLACKBIRD_AD_KEY = "blackbirdAd";

    /**
     * Tile position used for ads that are not TileAd when looking up the placement exception list.
     */
    private static final int DEFAULT_NON_TILE_POSITION = -1;
    /**
     * Passed as the fallback argument to jsonArrayContainsInt in the blacklist exception lookup.
     */
    private static final int DEFAULT_FALLBACK_POSITION = -2;
    /**
     * Shared with subclasses; getJSReportTask checks it for null before building 1P tasks.
     */
    protected JSReportTaskGenerator jsReportTaskGenerator;

    public BaseReportingHandler(JSReportTaskGenerator jsReportTaskGenerator) {
        this.jsReportTaskGenerator = jsReportTaskGenerator;
    }

    /**
     * Starts from the configured URL and replaces it with the ad's own first-party script URL when
     * the ad's aviary metadata JSON holds a non-empty one; getJSReportTask treats a null result as
     * the signal not to start a 1P report.
     */
    private String get1PJsReportingUrl(BaseEvent baseEvent) {
        String firstPartyReportingJsFileUrlFromJson = ReportingUtils.getArcusJSReportingUrl();

        if (baseEvent != null && baseEvent.getAd() != null) {
            AdditionalAviaryMetadata additionalAviaryMetadata = BlackbirdJsonProcessor.deserializeAviaryMetadata(baseEvent.getAd().getAdditionalAviaryMetadataJsonString());
            if (additionalAviaryMetadata != null &&
                    StringUtils.isNotEmpty(additionalAviaryMetadata.getFirstPartyReportJSFileUrl())) {
                firstPartyReportingJsFileUrlFromJson = additionalAviaryMetadata.getFirstPartyReportJSFileUrl();
            }
        }
        return firstPartyReportingJsFileUrlFromJson;
    }

    /**
     * Construct EligibleEvent object for given baseEvent
     *
     * @param baseEvent
     * @param adRequestContext
     * @return
     */
    public static EligibleEvent getEligibleEvent(@NonNull BaseEvent baseEvent, @NonNull AdRequestContext adRequestContext) {
        String eventName;
        String placementKey = "";

        // A GenericReportEvent keeps its own event name; any other event is named by its simple
        // class name.
        if (baseEvent instanceof GenericReportEvent) {
            GenericReportEvent genericReportEvent = (GenericReportEvent) baseEvent;
            String additionalInfo = genericReportEvent.getAdditionalInfo();
            eventName = genericReportEvent.getEventName();
            if (!StringUtils.isEmpty(additionalInfo)) {
                // Substring checks run in this order and the first match wins, so additionalInfo
                // containing both "rankerMerch" and "blackbirdAd" yields "rankerMerch"; null or
                // empty additionalInfo leaves the key as "".
                if (additionalInfo.contains(RANKER_AD_KEY)) {
                    placementKey = RANKER_AD_KEY;
                } else if (additionalInfo.contains(RANKER_MERCH_KEY)) {
                    placementKey = RANKER_MERCH_KEY;
                } else if (additionalInfo.contains(BLACKBIRD_AD_KEY)) {
                    placementKey = BLACKBIRD_AD_KEY;
                } else {
                    placementKey = "";
                }
            }
        } else {
            eventName = Utils.getSimpleNameFromClassName(baseEvent.getClass().getName());
        }

        // The blacklist lookup matches on this object, built from event name, context class name,
        // ad presence and placement key.
        return new EligibleEvent(eventName,
                                 Utils.getSimpleNameFromClassName(adRequestContext.getClass().getName()),
                                 baseEvent.getAd() != null,
                                 placementKey);
    }

    /**
     * Check whether 1P JS reporting applies to the given event: events not on the blacklist are enabled,
     * blacklisted events with an ad are enabled only through the placement name exception rules.
     *
     * @param blackbirdQueueEvent - event to check
     * @return true if 1P JS reporting should be used for the event, false otherwise
     */
    public static boolean is1PJsReportingEnabled(@NonNull BlackbirdQueueEvent blackbirdQueueEvent) {
        // Configured list of EligibleEvent entries for which JS reporting is switched off.
        List<EligibleEvent> jsReportingBlackList = ArcusUtil.getEligibleEvents(BlackbirdArcusManagedProperty.JAVASCRIPT_REPORTING_BLACKLIST);
        EligibleEvent eligibleEvent = getEligibleEvent(blackbirdQueueEvent.getBaseEvent(), blackbirdQueueEvent.getAdRequestContext());

        BlackbirdAd blackbirdAd = blackbirdQueueEvent.getBaseEvent().getAd();

        boolean hasAd = blackbirdAd != null;

        // Any event that is not blacklisted uses JS reporting, with or without an ad.
        if (!jsReportingBlackList.contains(eligibleEvent)) {
            return true;
        } else {
            if (hasAd) {
                // A blacklisted event with an ad is still enabled if its tile position appears in
                // the JSON array configured for its placement name. For example, a TileAd at
                // position 3 whose placement maps to [1,3] returns true; a non-tile ad is looked
                // up as -1.
                int tilePosition = blackbirdAd instanceof TileAd ? ((TileAd)blackbirdAd).getTilePosition() : DEFAULT_NON_TILE_POSITION;
                return BlackbirdJsonProcessor.jsonArrayContainsInt((JSONArray) ArcusManager.getInstance(
                        ArcusManagerType.BLACKBIRD).getMap(BlackbirdArcusManagedProperty.JS_REPORTING_BLACKLIST_PLACEMENT_NAME_EXCEPTION)
                        .get(blackbirdAd.getPlacementName()),
                        tilePosition, DEFAULT_FALLBACK_POSITION);
            }
        }

        // Reached only by blacklisted events without an ad.
        return false;
    }

    /**
     * Construct network task for 3p provider or 1p brilliant report and return it to caller
     *
     * @param blackbirdQueueEvents
     * @param queueManager
     * @return
     */
    public List<NetworkTask> getJSReportTask(List<BlackbirdQueueEvent> blackbirdQueueEvents, BlackbirdQueueManager queueManager) {

        // Stays empty when a 1P report cannot start.
        List<NetworkTask> tasks = Collections.emptyList();

        // Only the first event decides the path and supplies the URL and metrics; the list must
        // not be empty, since get(0) throws on an empty list.
        BlackbirdQueueEvent blackbirdQueueEvent = blackbirdQueueEvents.get(0);

        final BaseEvent baseEvent = blackbirdQueueEvent.getBaseEvent();


        // Third-party events skip the URL lookup and the started/not-started counters.
        if(blackbirdQueueEvent.isThirdPartyEvent()){
            return jsReportTaskGenerator.get3PTasks(blackbirdQueueEvent, queueManager);
        }

        String firstPartyReportingJsFileUrl = get1PJsReportingUrl(blackbirdQueueEvent.getBaseEvent());

        // A 1P report needs both a generator and a resolved script URL; otherwise only the
        // not-started counters are recorded and an empty list is returned.
        if (this.jsReportTaskGenerator != null && firstPartyReportingJsFileUrl != null) {
            // Initiating a 1p report
            for (MetricDef metric : BlackbirdMetrics.Blackbird.getMetricsWithFields(BlackbirdMetrics.Blackbird.FirstPartyEventStarted,
                    Utils.getSimpleNameFromClassName(baseEvent.getClass().getName()))) {
                Metrics.getMetrics().recordCounterMetric(metric);
                MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(
                        MinervaBlackbirdMetrics.FirstPartyEventStarted.getMetricDef(), new HashMap<MinervaMetricDimensions, Object>() {{put(MinervaMetricDimensions.EVENT_NAME, Utils.getSimpleNameFromClassName(baseEvent.getClass().getName()));
                }}));
            }

            // Ad events also get a counter keyed by the event's pmet suffix, in both metric
            // systems.
            if (baseEvent.getAd() != null) {
                Metrics.getMetrics().recordCounterMetric(BlackbirdMetrics.Blackbird.getMetricWithFields(
                        BlackbirdMetrics.Blackbird.FirstPartyEventStarted, ReportingUtils.getEventPmetSuffix(baseEvent)));
                MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(
                        MinervaBlackbirdMetrics.FirstPartyEventStarted.getMetricDef(), new HashMap<MinervaMetricDimensions, Object>() {{put(MinervaMetricDimensions.EVENT_NAME, ReportingUtils.getEventPmetSuffix(baseEvent));
                }}));
            }

            // The whole batch goes to the generator together with the resolved script URL.
            tasks = jsReportTaskGenerator.get1PTasks(blackbirdQueueEvents, queueManager, firstPartyReportingJsFileUrl);

        } else {
            // Mirrors the started branch with not-started counters, again keyed by class name and,
            // for ad events, by pmet suffix.
            for (MetricDef metric : BlackbirdMetrics.Blackbird.getMetricsWithFields(BlackbirdMetrics.Blackbird.FirstPartyEventNotStarted,
                    Utils.getSimpleNameFromClassName(baseEvent.getClass().getName()))) {
                Metrics.getMetrics().recordCounterMetric(metric);
                MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(
                        MinervaBlackbirdMetrics.FirstPartyEventNotStarted.getMetricDef(), new HashMap<MinervaMetricDimensions, Object>() {{put(MinervaMetricDimensions.EVENT_NAME, Utils.getSimpleNameFromClassName(baseEvent.getClass().getName()));
                }}));
            }

            if (baseEvent.getAd() != null) {
                Metrics.getMetrics().recordCounterMetric(BlackbirdMetrics.Blackbird.getMetricWithFields(
                        BlackbirdMetrics.Blackbird.FirstPartyEventNotStarted, ReportingUtils.getEventPmetSuffix(baseEvent)));
                MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(
                        MinervaBlackbirdMetrics.FirstPartyEventNotStarted.getMetricDef(), new HashMap<MinervaMetricDimensions, Object>() {{put(MinervaMetricDimensions.EVENT_NAME, ReportingUtils.getEventPmetSuffix(baseEvent));
                }}));
            }

        }
        return tasks;

    }

    /**
     * Build network task for native brilliant report and return it to caller
     *
     * @param blackbirdQueueEvent
     * @param queueManager
     * @return
     */
    public abstract List<NetworkTask> getJavaReportTask(@NonNull BlackbirdQueueEvent blackbirdQueueEvent,
            @NonNull BlackbirdQueueManager queueManager);

    /**
     * Generate list of task for report worker to execute
     *
     * @param blackbirdQueueEvents
     * @param blackbirdQueueManager
     * @return
     */
    public List<NetworkTask> getNetworkTasks(@NonNull List<BlackbirdQueueEvent> blackbirdQueueEvents,
            @NonNull BlackbirdQueueManager blackbirdQueueManager) {

        List<NetworkTask> networkTaskList;
        // The batch shares one routing decision, taken from its first element.
        BlackbirdQueueEvent blackbirdQueueEvent = blackbirdQueueEvents.get(0);

        // Third-party events short-circuit here, so the blacklist is never consulted for them.
        if (blackbirdQueueEvent.isThirdPartyEvent() || is1PJsReportingEnabled(blackbirdQueueEvent)) {
            networkTaskList = getJSReportTask(blackbirdQueueEvents, blackbirdQueueManager);
        } else {
            networkTaskList = getJavaReportTask(blackbirdQueueEvent, blackbirdQueueManager);
        }

        return networkTaskList;
    }

    /**
     * By default an event is only valid with a context, an event and an attached ad; subclasses
     * may relax this.
     */
    protected boolean isValidInput(AdRequestContext adRequestContext, BaseEvent baseEvent) {
        return adRequestContext != null
            && baseEvent != null
            && baseEvent.getAd() != null;
    }

    /**
     * Hook for subclasses to veto an event; returning false drops it before it reaches the queue.
     */
    protected boolean preProcessEvent(AdRequestContext adRequestContext, BaseEvent baseEvent, BlackbirdQueueManager blackbirdQueueManager) {
        return true;
    }

    public void processEvent(AdRequestContext adRequestContext, BaseEvent baseEvent, BlackbirdQueueManager blackbirdQueueManager) {
        // Validity is checked first so that baseEvent is non-null before its magnifier flag is
        // read; isNotTrue treats a null flag as off; the hook runs last and only for valid events.
        if (isValidInput(adRequestContext, baseEvent) && BooleanUtils.isNotTrue(baseEvent.getIsScreenMagnifierEnabled())
                && preProcessEvent(adRequestContext, baseEvent, blackbirdQueueManager)) {
            blackbirdQueueManager.executeEvent(new BlackbirdQueueEvent(baseEvent, adRequestContext));
        }
    }
}
