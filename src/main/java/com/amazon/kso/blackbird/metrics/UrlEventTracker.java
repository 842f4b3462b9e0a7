/*
 * Fires the tracking URLs configured for an ad event as report tasks. execute parses the "urls"
 * param as a JSON array of objects with url and name. It replaces the cachebuster macro in each
 * URL and submits one ReportUrlTask per non-empty URL through the queue manager's P0 path. A
 * missing or empty list, or JSON that fails to parse, is counted as a failure in both
 * BlackbirdMetrics and Minerva with the marketplace name and event name. The two-argument execute
 * passes an empty map, so it always takes the no-URL path.
 */
package com.amazon.kso.blackbird.metrics;

import com.amazon.kso.blackbird.account.AmazonAccountManager;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueManager;
import com.amazon.kso.blackbird.http.ReportUrlTask;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetricDimensions;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;
import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.amazon.kso.blackbird.service.utils.Utils;
import com.amazon.kso.blackbird.util.MacroReplacer;
import com.amazon.minerva.client.api.Predefined;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UrlEventTracker implements EventTracker {

    private static final Logger log = new Logger("kso.UrlEventTracker");

    /**
    "urls": [
            {
                "url": "http(s)://..."
                "name": <name>
            },
            {...}
    */

    private static final String URLS_FIELD = "urls";

    private static final String URL_FIELD = "url";

    private static final String NAME_FIELD = "name";

    private final BlackbirdQueueManager blackbirdQueueManager;

    private final AmazonAccountManager accountManager;

    /**
     * Built once per tracker with default builder settings and reused for every URL this tracker
     * handles.
     */
    private MacroReplacer macroReplacer;

    /**
     * UrlEventTracker initializer. Uses a BlackbirdQueueManager for submitting {@link ReportUrlTask} instances for
     * reporting urls.
     * @param blackbirdQueueManager
     * @param accountManager
     */
    public UrlEventTracker(BlackbirdQueueManager blackbirdQueueManager, AmazonAccountManager accountManager) {
        this.blackbirdQueueManager = blackbirdQueueManager;
        this.accountManager = accountManager;
        this.macroReplacer = new MacroReplacer.Builder().build();
    }

    /**
     * Runs the tracker without any params, which is recorded as an event without urls.
     */
    @Override
    public void execute(String eventName, BlackbirdAd blackbirdAd) {
        // With no "urls" key the lookup below returns null, so this overload always records the
        // no-URL counters and submits nothing.
        Map<String, String> params = new HashMap<>();
        execute(eventName, blackbirdAd, params);
    }

    /**
     * A {@link ReportUrlTask} is created for each url listed in the params and submitted
     * to the {@link BlackbirdQueueManager} for execution.
     */
    @Override
    public void execute(String eventName, BlackbirdAd blackbirdAd, Map<String, String> params) {

        String blackbirdAdCallbackRequestStr = params.get(URLS_FIELD);
        // This check catches both an absent key and an empty string. A literal "[]" is not empty,
        // so it parses, submits nothing and counts no failure.
        if (StringUtils.isEmpty(blackbirdAdCallbackRequestStr)) {
            log.debug("execute", "No urls found for ad id " + blackbirdAd.getAdId());

            // The marketplace name is derived from the account manager through EventProcessor
            // rather than from the ad.
            BlackbirdMetrics.Blackbird.recordCounterMetrics(
                    BlackbirdMetrics.Blackbird.UrlEventTrackerNoUrls,
                    EventProcessor.getMarketplaceName(accountManager),
                    eventName);
            MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(
                    MinervaBlackbirdMetrics.UrlEventTrackerNoUrls.getMetricDef(),
                    new HashMap<MinervaMetricDimensions, Object>() {
                        {
                            put(MinervaMetricDimensions.EVENT_NAME, eventName);
                        }
                    },
                    new HashSet<Predefined>() {
                        {
                            add(Predefined.MARKETPLACE_ID);
                        }
                    }));
        } else {
            try {
                //deserialize json and build up url tasks
                JSONArray urls = new JSONArray(blackbirdAdCallbackRequestStr);
                // Each element must be an object with both "name" and "url". A non-object element
                // or a missing key throws JSONException, which stops the loop, so tasks already
                // submitted for earlier entries stay queued and later entries are skipped.
                for (int i=0; i<urls.length(); i++) {
                    JSONObject urlJson = urls.getJSONObject(i);
                    String name = urlJson.getString(NAME_FIELD);
                    // Replace macros if any inside the url
                    String url = macroReplacer.replace(urlJson.getString(URL_FIELD), MacroReplacer.Macro.CACHEBUSTER);
                    if (StringUtils.isNotEmpty(url)) {
                        log.info("execute", String.format("Submit a ReportUrlTask for url: %s, name: %s", url, name));
                        // The task is named from the simple form of ReportUrlTask's class name, an
                        // underscore and the entry's name, so entries sharing a name share a task
                        // name.
                        ReportUrlTask reportUrlTask = new ReportUrlTask(
                                url,
                                blackbirdQueueManager,
                                Utils.getSimpleNameFromClassName(ReportUrlTask.class.getName()) + "_" + name);
                        // The request is not sent here; the task goes to the queue manager's P0
                        // execution.
                        blackbirdQueueManager.executeP0Task(reportUrlTask);
                    }
                }
            } catch (JSONException e) {
                // A parse error is counted once per call regardless of how many entries were
                // submitted before it.
                log.error("execute", "Error processing json", e);
                BlackbirdMetrics.Blackbird.recordCounterMetrics(
                        BlackbirdMetrics.Blackbird.UrlEventTrackerMalformedUrls,
                        EventProcessor.getMarketplaceName(accountManager),
                        eventName);
                MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(
                        MinervaBlackbirdMetrics.UrlEventTrackerMalformedUrls.getMetricDef(),
                        new HashMap<MinervaMetricDimensions, Object>() {
                            {
                                put(MinervaMetricDimensions.EVENT_NAME, eventName);
                            }
                        }, new HashSet<Predefined>() {
                            {
                                add(Predefined.MARKETPLACE_ID);
                            }
                        }));
            }
        }
    }
}
