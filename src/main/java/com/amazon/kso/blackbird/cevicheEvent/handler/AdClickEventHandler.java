/*
 * Handles an AdClick ceviche event by building a ClickReportEvent from the whole event JSON,
 * stamping it with the current screen state, and handing it with the shared queue manager to a
 * CevicheClickReportingHandler created for this call.
 */
package com.amazon.kso.blackbird.cevicheEvent.handler;

import android.content.Context;

import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueManager;
import com.amazon.kso.blackbird.cevicheEvent.CevicheEventUtils;
import com.amazon.kso.blackbird.clientEvents.handlers.reporting.CevicheClickReportingHandler;
import com.amazon.kso.blackbird.jsEventsTracking.JSReportTaskGenerator;
import com.amazon.kso.blackbird.service.ads.adContexts.AdRequestContext;
import com.amazon.kso.blackbird.service.events.BaseEvent;
import com.amazon.kso.blackbird.service.events.ads.ClickReportEvent;
import com.amazon.kso.blackbird.util.Utils;

import org.json.JSONObject;

public class AdClickEventHandler implements CevicheEventHandler {

    private BlackbirdQueueManager blackbirdQueueManager;
    private Context context;

    public AdClickEventHandler(BlackbirdQueueManager blackbirdQueueManager,Context context) {
        this.blackbirdQueueManager = blackbirdQueueManager;
        this.context = context;
    }

    /**
     * Reads the device state at call time, so each event records the screen state when it is
     * processed, not when the handler was built.
     */
    BaseEvent.ScreenState getMonitorState() {
        String monitorState = Utils.getDeviceScreenState(context);
        return CevicheEventUtils.getScreenState(monitorState);
    }

    @Override
    public void processEvent(JSONObject eventJson, AdRequestContext adRequestContext, JSReportTaskGenerator jsReportTaskGenerator) {
        ClickReportEvent clickEvent = CevicheEventUtils.generateClickReportEvent(context, eventJson);
        // Screen state is set here because generateClickReportEvent fills only the ad, the
        // metadata and the magnifier flag.
        clickEvent.setScreenState(getMonitorState());
        // A new reporting handler is created for each event and bound to this call's JS report
        // task generator.
        CevicheClickReportingHandler cevicheClickReportingHandler = new CevicheClickReportingHandler(context, jsReportTaskGenerator);
        cevicheClickReportingHandler.processEvent(adRequestContext, clickEvent, blackbirdQueueManager);
    }
}
