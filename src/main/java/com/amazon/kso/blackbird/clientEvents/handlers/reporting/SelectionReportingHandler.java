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
import com.amazon.kso.blackbird.service.events.ads.SelectionReportEvent;
import com.amazon.kso.blackbird.util.Utils;

import java.util.Collections;
import java.util.List;

/**
 * This class handles selection reporting events. Events that are not blocked for reporting are
 * passed to the metrics event processor as selection enter or exit events.
 */
public class SelectionReportingHandler extends BaseReportingHandler {

    private final EventProcessor mMetricsEventProcessor;

    /**
     * Constructor to set the metrics event processor and the task generator.
     */
    public SelectionReportingHandler(final EventProcessor metricEventProcessor,
            final JSReportTaskGenerator jsReportTaskGenerator) {
        super(jsReportTaskGenerator);
        this.mMetricsEventProcessor = metricEventProcessor;
    }

    @Override
    protected boolean isValidInput(final AdRequestContext adRequestContext, final BaseEvent baseEvent) {
        // Only null checks here. Neither the event type nor its ad is checked.
        return adRequestContext != null && baseEvent != null;
    }

    @Override
    protected boolean preProcessEvent(final AdRequestContext adRequestContext, final BaseEvent baseEvent,
            final BlackbirdQueueManager blackbirdQueueManager) {
        // Blocked events record no selection metric.
        if (Utils.isBlockedForReporting(baseEvent, adRequestContext)) {
            return false;
        }

        final BlackbirdAd ad = baseEvent.getAd();
        // Assumes this handler only receives SelectionReportEvent; any other type throws
        // ClassCastException. The ad may be null, since nothing above checks it.
        final SelectionReportEvent tabEvent = (SelectionReportEvent) baseEvent;
        if (tabEvent.isSelected()) {
            mMetricsEventProcessor.processEvent(EventIdentifier.SELECTION_ENTER_EVENT, ad);
        } else {
            mMetricsEventProcessor.processEvent(EventIdentifier.SELECTION_EXIT_EVENT, ad);
        }
        return true;
    }

    /*
      Return empty list of NetworkTask as in this handler we don't trigger any event reporting tasks.
     */
    @Override
    public List<NetworkTask> getJavaReportTask(final BlackbirdQueueEvent blackbirdQueueEvent,
            final BlackbirdQueueManager blackbirdQueueManager) {
        return Collections.emptyList();
    }
}
