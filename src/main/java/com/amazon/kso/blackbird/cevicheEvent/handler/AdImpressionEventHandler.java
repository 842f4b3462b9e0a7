/*
 * Handles an AdImpression ceviche event by building an ImpressionReportEvent from the whole event
 * JSON, stamping it with the current screen state, and passing it with the shared queue manager to
 * a CevicheImpressionReportingHandler created for this call.
 */
package com.amazon.kso.blackbird.cevicheEvent.handler;

import android.content.Context;

import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueManager;
import com.amazon.kso.blackbird.cevicheEvent.CevicheEventUtils;
import com.amazon.kso.blackbird.clientEvents.handlers.reporting.CevicheImpressionReportingHandler;
import com.amazon.kso.blackbird.jsEventsTracking.JSReportTaskGenerator;
import com.amazon.kso.blackbird.service.ads.adContexts.AdRequestContext;
import com.amazon.kso.blackbird.service.events.BaseEvent;
import com.amazon.kso.blackbird.service.events.ads.ImpressionReportEvent;
import com.amazon.kso.blackbird.util.Utils;

import org.json.JSONObject;

public class AdImpressionEventHandler implements CevicheEventHandler {

    private BlackbirdQueueManager blackbirdQueueManager;
    private Context context;

    public AdImpressionEventHandler(BlackbirdQueueManager blackbirdQueueManager, Context context) {
        this.blackbirdQueueManager = blackbirdQueueManager;
        this.context = context;
    }

    /**
     * Reads the device state at call time, so each impression records the screen state when it is
     * processed.
     */
    BaseEvent.ScreenState getMonitorState() {
        String monitorState = Utils.getDeviceScreenState(context);
        return CevicheEventUtils.getScreenState(monitorState);
    }

    @Override
    public void processEvent(JSONObject eventJson, AdRequestContext adRequestContext, JSReportTaskGenerator jsReportTaskGenerator) {
        ImpressionReportEvent impReportEvent = CevicheEventUtils.generateImpressionReportEvent(context, eventJson);
        // Screen state is set here because generateImpressionReportEvent fills only the ad, the
        // metadata and the magnifier flag.
        impReportEvent.setScreenState(getMonitorState());
        // A new reporting handler is created per event and bound to this call's JS report task
        // generator.
        CevicheImpressionReportingHandler cevicheImpReportingHandler = new CevicheImpressionReportingHandler(jsReportTaskGenerator, context);
        cevicheImpReportingHandler.processEvent(adRequestContext, impReportEvent, blackbirdQueueManager);
    }
}
