/*
 * Turns mini-details video state events into metrics and never into network requests. isValidInput
 * accepts an event only when the context, the event and its video state are all non-null.
 * preProcessEvent maps each known state to its own metrics event identifier and sends that
 * identifier, with the event's ad, to the shared EventProcessor. getJavaReportTask always yields
 * no tasks, so all output from this handler goes through the metrics processor.
 */
package com.amazon.kso.blackbird.clientEvents.handlers.reporting;

import android.content.Context;

import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueEvent;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueManager;
import com.amazon.kso.blackbird.blackbirdQueues.NetworkTask;
import com.amazon.kso.blackbird.clientEvents.EventIdentifier;
import com.amazon.kso.blackbird.jsEventsTracking.JSReportTaskGenerator;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.EventProcessor;
import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.amazon.kso.blackbird.service.ads.adContexts.AdRequestContext;
import com.amazon.kso.blackbird.service.events.BaseEvent;
import com.amazon.kso.blackbird.service.events.miniDetails.VideoStateReportEvent;

import java.util.Collections;
import java.util.List;

/**
 *  Implements video state tracking logging
 */
public class VideoStateReportingHandler extends BaseReportingHandler {
    private static final Logger logger = new Logger("kso." + VideoStateReportingHandler.class.getSimpleName());
    private final EventProcessor metricsEventProcessor;
    private Context context;

    public VideoStateReportingHandler(final Context context, final EventProcessor metricsEventProcessor,
            final JSReportTaskGenerator jsReportTaskGenerator) {
        super(jsReportTaskGenerator);
        this.metricsEventProcessor = metricsEventProcessor;
        this.context = context;
    }

    @Override
    public List<NetworkTask> getJavaReportTask(BlackbirdQueueEvent currentEvent,
            BlackbirdQueueManager blackbirdQueueManager) {
        // Collections.emptyList() is immutable, so a caller that tries to add tasks to this result
        // gets an UnsupportedOperationException.
        return Collections.emptyList();
    }

    @Override
    protected boolean isValidInput(final AdRequestContext adRequestContext, final BaseEvent baseEvent) {
        // The cast assumes every event routed here is a VideoStateReportEvent; any other subtype
        // throws ClassCastException instead of returning false. The null-state check matters
        // because switching on a null enum in preProcessEvent would throw NullPointerException.
        return adRequestContext != null && baseEvent != null
                && ((VideoStateReportEvent) baseEvent).getState() != null;
    }

    @Override
    protected boolean preProcessEvent(AdRequestContext adRequestContext, BaseEvent baseEvent,
            BlackbirdQueueManager blackbirdQueueManager) {
        final BlackbirdAd blackbirdAd = baseEvent.getAd();
        final VideoStateReportEvent.State videoState = ((VideoStateReportEvent) baseEvent).getState();

        // Each state has exactly one identifier, for example PAUSE sends MINI_DETAILS_VIDEO_PAUSE;
        // a state without a case only logs an error and sends nothing.
        switch (videoState) {
        case PREPARING:
            metricsEventProcessor.processEvent(EventIdentifier.MINI_DETAILS_VIDEO_PREPARING, blackbirdAd);
            break;
        case PREPARED:
            metricsEventProcessor.processEvent(EventIdentifier.MINI_DETAILS_VIDEO_PREPARED, blackbirdAd);
            break;
        case START:
            metricsEventProcessor.processEvent(EventIdentifier.MINI_DETAILS_VIDEO_START, blackbirdAd);
            break;
        case STOP:
            metricsEventProcessor.processEvent(EventIdentifier.MINI_DETAILS_VIDEO_STOP, blackbirdAd);
            break;
        case PAUSE:
            metricsEventProcessor.processEvent(EventIdentifier.MINI_DETAILS_VIDEO_PAUSE, blackbirdAd);
            break;
        case RESUME:
            metricsEventProcessor.processEvent(EventIdentifier.MINI_DETAILS_VIDEO_RESUME, blackbirdAd);
            break;
        case COMPLETE:
            metricsEventProcessor.processEvent(EventIdentifier.MINI_DETAILS_VIDEO_COMPLETE, blackbirdAd);
            break;
        default:
            logger.error("processEventImpl", "Action of the video state " + videoState + " is undefined!");
        }

        // The result is true for every state, including undefined ones, so the event is never
        // rejected at this step.
        return true;
    }
}
