// Third-party (DFA provider) reporting script of the stand-in server
// (GET /scripts/thirdPartyReporting.js), written for this app. JSExecutor calls
// report(events, payload, attemptsCount) with the ThirdPartyEventsJsonWrapper ({eventUUID,
// reportEvent, adRequestContext, blackbirdAd, thirdPartyProvider, eventType, firstPartySuccess})
// and the retry payload. The provider's click or impression URL is requested, as the event type
// says (for DEFAULT, the report event's own type); a failed request is retried.
function isClick(events) {
    if (events.eventType == "DEFAULT") {
        return /ClickReportEvent$/.test(String((events.reportEvent || {})["@class"]));
    }
    return events.eventType == "CLICK" || events.eventType == "CEVICHE_CLICK";
}

function report(events, payload, attemptsCount) {
    var provider = events.thirdPartyProvider || {};
    var url = isClick(events) ? provider.clickURL : provider.impressionURL;
    if (!url) {
        debugLogger.logDebugMessage("3P " + provider.providerName + " has no URL for " + events.eventType);
        return {status: "ignore"};
    }
    try {
        debugLogger.logDebugMessage("3P report, limit_ad_tracking=" + deviceAttributes.getDeviceAttribute("limit_ad_tracking"));
    } catch (e) {
        debugLogger.logDebugMessage("3P report without device data: " + e);
    }
    var start = timeSource.getTime();
    var status = 0;
    try {
        status = http.get(url);
    } catch (e) {
        debugLogger.logDebugMessage("3P request failed: " + e);
    }
    debugLogger.logDebugMessage("3P GET " + url + " -> " + status + " in "
            + Math.round((timeSource.getTime() - start) / 1e6) + " ms, firstPartySuccess="
            + events.firstPartySuccess);
    if (status >= 200 && status < 300) {
        return {status: "success"};
    }
    return {status: "retry", payload: {wait_time_ms: 1000 * (attemptsCount + 1), num_tries: attemptsCount + 1,
            retry_until: payload.retry_until || 0}};
}
