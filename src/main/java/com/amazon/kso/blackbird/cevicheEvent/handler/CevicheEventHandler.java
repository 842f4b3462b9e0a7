/*
 * Defines the contract for ceviche event handlers: each turns one event's JSON into reports using
 * the given ad request context and JS report task generator.
 */
package com.amazon.kso.blackbird.cevicheEvent.handler;

import com.amazon.kso.blackbird.jsEventsTracking.JSReportTaskGenerator;
import com.amazon.kso.blackbird.service.ads.adContexts.AdRequestContext;

import org.json.JSONObject;

public interface CevicheEventHandler {

    void processEvent(JSONObject eventJson, AdRequestContext adRequestContext, JSReportTaskGenerator jsReportTaskGenerator);
}
