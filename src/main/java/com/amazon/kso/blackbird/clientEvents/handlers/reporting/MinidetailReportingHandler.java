/*
 * Handles mini-detail report events only by recording rendered or unrendered metrics, since the
 * Java report path yields no network tasks. isValidInput returns false for dwell-start events
 * captured with the screen off. preProcessEvent skips events blocked for reporting, then sends
 * MINIDETAIL_RENDERED_EVENT to the metrics processor when the dwell is starting and
 * MINIDETAIL_UNRENDERED_EVENT otherwise.
 */
package com.amazon.kso.blackbird.clientEvents.handlers.reporting;

import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueEvent;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueManager;
import com.amazon.kso.blackbird.blackbirdQueues.NetworkTask;
import com.amazon.kso.blackbird.clientEvents.EventIdentifier;
import com.amazon.kso.blackbird.jsEventsTracking.JSReportTaskGenerator;
import com.amazon.kso.blackbird.metrics.EventProcessor;
import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.amazon.kso.blackbird.service.ads.adContexts.AdRequestContext;
import com.amazon.kso.blackbird.service.events.BaseEvent;
import com.amazon.kso.blackbird.service.events.miniDetails.MiniDetailReportEvent;
import com.amazon.kso.blackbird.util.Utils;

import java.util.Collections;
import java.util.List;

public class MinidetailReportingHandler extends BaseReportingHandler {
    private final EventProcessor metricsEventProcessor;

    public MinidetailReportingHandler(final EventProcessor metricsEventProcessor,
                                      final JSReportTaskGenerator jsReportTaskGenerator) {
        super(jsReportTaskGenerator);
        this.metricsEventProcessor = metricsEventProcessor;
    }

    @Override
    protected boolean isValidInput(final AdRequestContext adRequestContext, final BaseEvent baseEvent) {
        // Accepts when the base check passes and either the dwell is not starting or the event's
        // screen state is not SCREEN_OFF. The cast runs only after the base check passes, and an
        // event of another type would throw ClassCastException.
        return super.isValidInput(adRequestContext, baseEvent) && (!((MiniDetailReportEvent) baseEvent).isDwellStarting() ||
                baseEvent.getScreenState() != BaseEvent.ScreenState.SCREEN_OFF);
    }

    @Override
    public List<NetworkTask> getJavaReportTask(final BlackbirdQueueEvent blackbirdQueueEvent,
                                               final BlackbirdQueueManager queueManager) {
        // Returns an empty list, so this path reports no URL for these events.
        return Collections.emptyList();
    }

    @Override
    protected boolean preProcessEvent(final AdRequestContext adRequestContext, final BaseEvent baseEvent,
                                      final BlackbirdQueueManager ignoredQueueManager) {
        // Blocked events return false before any metric is recorded.
        if (Utils.isBlockedForReporting(baseEvent, adRequestContext)) {
            return false;
        }
        final BlackbirdAd ad = baseEvent.getAd();
        if (((MiniDetailReportEvent) baseEvent).isDwellStarting()) {
            this.metricsEventProcessor.processEvent(EventIdentifier.MINIDETAIL_RENDERED_EVENT, ad);
        } else {
            this.metricsEventProcessor.processEvent(EventIdentifier.MINIDETAIL_UNRENDERED_EVENT, ad);
        }
        return true;
    }
}
