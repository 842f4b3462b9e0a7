/*
 * Handles generic report events identified by an event name. Validation rejects null inputs, and
 * for the three impression and viewability names it also rejects events that isDuplicateEvent
 * flags. getUniqueEventIdentifier returns that same event name. preProcessEvent counts every event
 * in the ReportEvent metrics, then drops it unless the screen is on. For events with an ad it
 * records a further per-event counter. No Java network task is built.
 */
package com.amazon.kso.blackbird.clientEvents.handlers.reporting;

import android.content.Context;

import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueEvent;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueManager;
import com.amazon.kso.blackbird.blackbirdQueues.NetworkTask;
import com.amazon.kso.blackbird.clientEvents.handlers.DedupeAwareHandler;
import com.amazon.kso.blackbird.jsEventsTracking.JSReportTaskGenerator;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.metrics.Metrics;
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetricDimensions;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;
import com.amazon.kso.blackbird.service.ads.adContexts.AdRequestContext;
import com.amazon.kso.blackbird.service.events.BaseEvent;
import com.amazon.kso.blackbird.service.events.GenericReportEvent;
import com.amazon.kso.blackbird.service.utils.Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class GenericReportingHandler extends DedupeAwareHandler {
    private static final Logger log = new Logger("kso.GenericReportingHandler");

    private static final String IMPRESSION_EVENT_NAME = "impression_Regular";
    private static final String VIEWABILITY_MRC_EVENT_NAME = "impression_MRC";
    private static final String VIEWABILITY_GROUPM_EVENT_NAME = "impression_GROUPM";

    private final Context mContext;

    public GenericReportingHandler(
            final JSReportTaskGenerator jsReportTaskGenerator,
            final Context context) {
        super(jsReportTaskGenerator);
        mContext = context;
    }

    @Override
    public List<NetworkTask> getJavaReportTask(final BlackbirdQueueEvent blackbirdQueueEvent,
                                               final BlackbirdQueueManager blackbirdQueueManager) {
        // JS Report Task is Provided by super class
        return Collections.emptyList();
    }

    /**
     *
     * @param baseEvent {@link BaseEvent} to determine if it is an impression or viewability event
     * @return true if it's an impression or a viewability event
     */
    private boolean isImpressionOrViewabilityEvent(BaseEvent baseEvent) {
        // Every event here must be a GenericReportEvent, or the cast throws ClassCastException.
        // StringUtils.equals is null-safe, so a null name matches none of the three and returns
        // false.
        String eventName = ((GenericReportEvent) baseEvent).getEventName();
        return StringUtils.equals(eventName, IMPRESSION_EVENT_NAME)
                || StringUtils.equals(eventName, VIEWABILITY_MRC_EVENT_NAME)
                || StringUtils.equals(eventName, VIEWABILITY_GROUPM_EVENT_NAME);
    }

    @Override
    protected boolean isValidInput(final AdRequestContext adRequestContext, final BaseEvent baseEvent) {
        if (adRequestContext == null || baseEvent == null) {
            return false;
        }

        // Validate and prevent duplicate impressions and viewability event requests to be processed
        if (isImpressionOrViewabilityEvent(baseEvent)) {
            return !isDuplicateEvent(mContext, baseEvent);
        }
        return true;
    }

    @Override
    public String getUniqueEventIdentifier(BaseEvent baseEvent){
        // Using the event name gives each generic name its own identifier, unlike the
        // creative-variant handler's single constant. The same GenericReportEvent cast requirement
        // applies.
        return ((GenericReportEvent)baseEvent).getEventName();
    }

    @Override
    protected boolean preProcessEvent(final AdRequestContext adRequestContext, final BaseEvent baseEvent,
                                      final BlackbirdQueueManager queueManager) {
        // These counters run before the screen check. Events later dropped for screen state are
        // therefore still counted as ReportEvent, and are also counted in the invalid-state
        // counter.
        BlackbirdMetrics.Blackbird.recordCounterMetrics(BlackbirdMetrics.Blackbird.ReportEvent,
                new String[] {Utils.getSimpleNameFromClassName(adRequestContext.getClass().getName()),
                        Utils.getSimpleNameFromClassName(baseEvent.getClass().getName())});

        MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(
                MinervaBlackbirdMetrics.ReportEvent.getMetricDef(),
                new HashMap<MinervaMetricDimensions, Object>() {{
                    put(MinervaMetricDimensions.BASE_EVENT, Utils.getSimpleNameFromClassName(baseEvent.getClass().getName()));
                    put(MinervaMetricDimensions.PLACEMENT_NAME, "EMPTY");
                    put(MinervaMetricDimensions.AD_ROLE, "EMPTY");
                    put(MinervaMetricDimensions.EVENT_NAME, "EMPTY");
                }}));

        // The name is fully qualified because the imported Utils is the service.utils one. This
        // call reads the screen state from the blackbird.util class.
        String screenState = com.amazon.kso.blackbird.util.Utils.getCurrentScreenState(mContext);
        // This is stricter than DefaultReportingHandler. Anything other than exactly SCREEN_ON is
        // rejected, with no screensaver or OOBE exception.
        if (!screenState.equals("SCREEN_ON")) {
            BlackbirdMetrics.Blackbird.recordCounterMetrics(BlackbirdMetrics.Blackbird.GenericReportingEventReceivedOnInvalidScreenState,
                    new String[] {screenState});
            return false;
        }

        // These extra counters carry a suffix that ReportingUtils derives from the event. They are
        // skipped when the event has no ad, so the earlier ReportEvent counters are the only
        // record of ad-less events.
        if (baseEvent.getAd() != null) {
            Metrics
                    .getMetrics()
                    .recordCounterMetric(
                            BlackbirdMetrics.Blackbird.getMetricWithFields(
                                    BlackbirdMetrics.Blackbird.ReportEvent, ReportingUtils.getEventPmetSuffix(baseEvent)));

            MinervaMetrics.getMetrics().recordCounterMetric(
                    ReportingUtils.getMetricWithEventPmet(MinervaBlackbirdMetrics.ReportEvent.getMetricDef(),baseEvent));
        }

        return true;
    }
}
