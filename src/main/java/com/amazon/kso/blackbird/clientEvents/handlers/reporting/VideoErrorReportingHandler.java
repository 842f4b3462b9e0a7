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
import com.amazon.kso.blackbird.service.events.miniDetails.VideoErrorReportEvent;

import java.util.Collections;
import java.util.List;

/**
 * Counts each video error type as a metrics event and never queues Java report tasks.
 */
public class VideoErrorReportingHandler extends BaseReportingHandler{

    private static final Logger logger = new Logger("kso.VideoErrorReportingHandler");
    private final EventProcessor mMetricsEventProcessor;
    private final Context context;

    /**
     * Constructor for VideoErrorReportingHandler that implements abstract class
     * BaseReportingHandler.
     *
     * @param context
     *       The context object
     *
     * @param metricEventProcessor
     *      Metric eventProcessor to process events
     *
     * @param jsReportTaskGenerator
     *      Task generator for Javascript reporting events
     */
    public VideoErrorReportingHandler(final Context context,
                                      final EventProcessor metricEventProcessor,
                                      final JSReportTaskGenerator jsReportTaskGenerator) {
        super(jsReportTaskGenerator);
        this.mMetricsEventProcessor = metricEventProcessor;
        this.context = context;
    }

    /**
     * We don't report to Java Report Event Queue for video error event
     *
     * @return Empty list of NetworkTask
     */
    @Override
    public List<NetworkTask> getJavaReportTask(final BlackbirdQueueEvent blackbirdQueueEvent,
                                               final BlackbirdQueueManager blackbirdQueueManager){
        return Collections.emptyList();
    }

    /**
     * Checks if the given AdRequestContext and VideoErrorReportEvent are valid inputs to process by this
     * handler and if the ErrorType is set
     *
     * @return False if the base checks fail or ErrorType is null.
     */
    @Override
    protected boolean isValidInput(final AdRequestContext adRequestContext, final BaseEvent baseEvent) {
        // The cast runs only after super.isValidInput returns true, and throws ClassCastException
        // for an event that is not a VideoErrorReportEvent. A null error type is rejected here
        // because switching on a null enum throws NullPointerException.
        return super.isValidInput(adRequestContext, baseEvent)  && ((VideoErrorReportEvent) baseEvent).getErrorType() != null;
    }

    /**
     * Records a metrics event for the video error type of the report.
     *
     * @param adRequestContext
     *      {@link AdRequestContext} of the event
     *
     * @param baseEvent
     *      {@link BaseEvent} to process
     *
     * @param blackbirdQueueManager
     *      {@link BlackbirdQueueManager} to add events to report
     *
     * @return Always true
     */
    @Override
    protected boolean preProcessEvent(final AdRequestContext adRequestContext, final BaseEvent baseEvent,
                                      final BlackbirdQueueManager blackbirdQueueManager) {
        final BlackbirdAd ad = baseEvent.getAd();
        final VideoErrorReportEvent.ErrorType eventErrorType = ((VideoErrorReportEvent)baseEvent).getErrorType();
        // Each known error type maps to its own metrics event identifier. Adding a new ErrorType
        // constant needs a case here, or it only reaches the log.
        switch (eventErrorType) {
            case UNEXPECTED:
                mMetricsEventProcessor.processEvent(EventIdentifier.MINI_DETAILS_VIDEO_ERROR_UNEXPECTED, ad);
                break;
            case INVALID_URL:
                mMetricsEventProcessor.processEvent(EventIdentifier.MINI_DETAILS_VIDEO_ERROR_INVALID_URL, ad);
                break;
            case RENDERER_ERROR:
                mMetricsEventProcessor.processEvent(EventIdentifier.MINI_DETAILS_VIDEO_ERROR_RENDERER_ERROR, ad);
                break;
            case NETWORK_DISCONNECTED:
                mMetricsEventProcessor.processEvent(EventIdentifier.MINI_DETAILS_VIDEO_ERROR_NETWORK_DISCONNECTED, ad);
                break;
            // Error types without a case are only logged, and the event still counts as processed.
            default:
                logger.error("processEventImpl", "Action of the video error type " +
                        eventErrorType + " is undefined!");
        }
        return true;
    }
}
