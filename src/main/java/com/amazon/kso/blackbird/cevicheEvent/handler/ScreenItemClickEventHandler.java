/*
 * Handles a ScreenItemClick ceviche event, whose ad data arrives as a JSON string under
 * AdditionalMetadata. It parses that string, builds a ClickReportEvent from it, adds the current
 * screen state, and passes the event with the shared queue manager to a fresh
 * CevicheClickReportingHandler.
 */
package com.amazon.kso.blackbird.cevicheEvent.handler;

import android.content.Context;

import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueManager;
import com.amazon.kso.blackbird.cevicheEvent.CevicheEventConstants;
import com.amazon.kso.blackbird.cevicheEvent.CevicheEventUtils;
import com.amazon.kso.blackbird.clientEvents.handlers.reporting.CevicheClickReportingHandler;
import com.amazon.kso.blackbird.jsEventsTracking.JSReportTaskGenerator;
import com.amazon.kso.blackbird.service.ads.adContexts.AdRequestContext;
import com.amazon.kso.blackbird.service.events.BaseEvent;
import com.amazon.kso.blackbird.service.events.ads.ClickReportEvent;
import com.amazon.kso.blackbird.util.Utils;

import org.json.JSONObject;

public class ScreenItemClickEventHandler implements CevicheEventHandler {

    private BlackbirdQueueManager blackbirdQueueManager;
    private Context context;

    public ScreenItemClickEventHandler(BlackbirdQueueManager blackbirdQueueManager, Context context) {
        this.blackbirdQueueManager = blackbirdQueueManager;
        this.context = context;
    }

    /**
     * Reads the device state at call time, so the click records the screen state when it is
     * processed.
     */
    BaseEvent.ScreenState getMonitorState() {
        String monitorState = Utils.getDeviceScreenState(context);
        return CevicheEventUtils.getScreenState(monitorState);
    }

    @Override
    public void processEvent(JSONObject eventJson, AdRequestContext adRequestContext, JSReportTaskGenerator jsReportTaskGenerator) {
        // Unlike AdClick, the click fields come from this nested JSON string, not from the event's
        // top level. A missing key gives an empty string here.
        String dataString = CevicheEventUtils.getStringValue(eventJson, CevicheEventConstants.ADDITIONAL_METADATA);
        JSONObject metaDataJson = CevicheEventUtils.convertStringToJson(dataString);
        ClickReportEvent clickEvent = CevicheEventUtils.generateClickReportEvent(context, metaDataJson);
        clickEvent.setScreenState(getMonitorState());
        // A new reporting handler is created per click and bound to this call's JS report task
        // generator.
        CevicheClickReportingHandler cevicheClickReportingHandler = new CevicheClickReportingHandler(context, jsReportTaskGenerator);
        cevicheClickReportingHandler.processEvent(adRequestContext, clickEvent, blackbirdQueueManager);
    }
}
