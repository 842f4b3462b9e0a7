// First-party reporting script of the stand-in server (GET /scripts/firstPartyReporting.js),
// written for this app. JSExecutor calls report(events, payload, attemptsCount) with the
// FirstPartyEventsJsonWrapper ({eventUUID, clientEventsWrapper: [{reportEvent, adRequestContext}]})
// and the retry payload. Each event's ad has its impression or click URL requested; when one of
// them fails the batch is retried after a wait that grows with the attempts.
function isClick(event) {
    return /ClickReportEvent$/.test(String(event["@class"]));
}

function report(events, payload, attemptsCount) {
    try {
        debugLogger.logDebugMessage("1P report on " + deviceAttributes.getDeviceAttribute("product_model")
                + ", app " + deviceAttributes.getDeviceAttribute("app_version"));
    } catch (e) {
        debugLogger.logDebugMessage("1P report without device data: " + e);
    }
    var failed = 0;
    var wrappers = events.clientEventsWrapper || [];
    for (var i = 0; i < wrappers.length; i++) {
        var event = wrappers[i].reportEvent || {};
        var ad = event.ad;
        var url = ad && (isClick(event) ? ad.clickTrackingUrl : ad.impressionUrl);
        if (!url) {
            debugLogger.logDebugMessage("1P event " + events.eventUUID + " has no URL to report");
            continue;
        }
        var start = timeSource.getTime();
        var status = 0;
        try {
            status = http.get(url);
        } catch (e) {
            debugLogger.logDebugMessage("1P request failed: " + e);
        }
        debugLogger.logDebugMessage("1P GET " + url + " -> " + status + " in "
                + Math.round((timeSource.getTime() - start) / 1e6) + " ms");
        if (status < 200 || status >= 300) {
            failed++;
        }
    }
    if (failed == 0) {
        return {status: "success"};
    }
    return {status: "retry", payload: {wait_time_ms: 1000 * (attemptsCount + 1), num_tries: attemptsCount + 1,
            retry_until: payload.retry_until || 0}};
}
