/*
 * Reports events once they pass a null check and a screen-state filter. preProcessEvent drops
 * events that arrive while the screen is off, unless Utils classifies them as a valid screensaver
 * or OOBE event. Each accepted event is counted in both the BlackbirdMetrics ReportEvent counter
 * and the Minerva ReportEvent counter before preProcessEvent returns true. getJavaReportTask
 * always returns an empty list.
 */
package com.amazon.kso.blackbird.clientEvents.handlers.reporting;

import android.content.Context;

import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueEvent;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueManager;
import com.amazon.kso.blackbird.blackbirdQueues.NetworkTask;
import com.amazon.kso.blackbird.jsEventsTracking.JSReportTaskGenerator;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetricDimensions;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;
import com.amazon.kso.blackbird.service.ads.adContexts.AdRequestContext;
import com.amazon.kso.blackbird.service.events.BaseEvent;
import com.amazon.kso.blackbird.util.Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class DefaultReportingHandler extends  BaseReportingHandler {
    private static final Logger log = new Logger("kso.DefaultReportingHandler");

    private final Context context;

    public DefaultReportingHandler(Context context, JSReportTaskGenerator jsReportTaskGenerator) {
        super(jsReportTaskGenerator);
        this.context = context;
    }

    @Override
    public List<NetworkTask> getJavaReportTask(final BlackbirdQueueEvent blackbirdQueueEvent,
                                               final BlackbirdQueueManager blackbirdQueueManager) {
        // Collections.emptyList() returns an immutable shared list, so callers must not try to add
        // tasks to it.
        return Collections.emptyList();
    }

    @Override
    protected boolean isValidInput(final AdRequestContext adRequestContext, final BaseEvent baseEvent) {
        // Only nulls are rejected here. Screen state is checked later in preProcessEvent, unlike
        // the creative-variant handler, which rejects during validation.
        return adRequestContext != null && baseEvent != null;
    }

    @Override
    protected boolean preProcessEvent(final AdRequestContext adRequestContext, final BaseEvent baseEvent,
                                      final BlackbirdQueueManager queueManager) {
        final String screenState = Utils.getDeviceScreenState(context);
        // Supported screensaver and OOBE events may be reported even when the
        // device screen is turned off.
        if (screenState.equals("SCREEN_OFF") && !Utils.isValidScreenSaverEvent(context, baseEvent)
                && !Utils.isValidOOBEEvent(context, baseEvent)) {
            log.debug("DefaultReportingHandler.preProcessEvent", "Screen State is: SCREEN_OFF");
            BlackbirdMetrics.Blackbird.recordCounterMetrics(
                    BlackbirdMetrics.Blackbird.DefaultReportingEventReceivedOnInvalidScreenState,
                    new String[]{screenState});
            return false;
        }

        // These metrics are recorded only after the screen check, so a dropped event shows up only
        // in the invalid-screen-state counter. The two fields are the simple class names of the
        // context and the event.
        BlackbirdMetrics.Blackbird.recordCounterMetrics(BlackbirdMetrics.Blackbird.ReportEvent,
                                new String[] {Utils.getSimpleNameFromClassName(adRequestContext.getClass().getName()),
                                              Utils.getSimpleNameFromClassName(baseEvent.getClass().getName())});

        // Only the event class is a real dimension. Placement name, ad role and event name are set
        // to the fixed string EMPTY. The map is filled inline by an instance initializer on an
        // anonymous HashMap subclass.
        MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(
                MinervaBlackbirdMetrics.ReportEvent.getMetricDef(),
                new HashMap<MinervaMetricDimensions, Object>() {{
                    put(MinervaMetricDimensions.BASE_EVENT, Utils.getSimpleNameFromClassName(baseEvent.getClass().getName()));
                    put(MinervaMetricDimensions.PLACEMENT_NAME, "EMPTY");
                    put(MinervaMetricDimensions.AD_ROLE, "EMPTY");
                    put(MinervaMetricDimensions.EVENT_NAME, "EMPTY");
                }}));

        return true;
    }
}
