/*
 * Turns a measurable pixel event into one network report. The impression URL of the event's ad is
 * rewritten into a pixel URL, a counter metric tagged with pfm and placement name is recorded, and
 * one impression-type ReportUrlTask is returned for the queue. Before that, preProcessEvent
 * rejects events that arrive while the device screen is off and counts them in a separate metric.
 * All events share one unique identifier, the fixed prefix.
 */
package com.amazon.kso.blackbird.clientEvents.handlers.reporting;

import android.content.Context;

import com.amazon.kso.blackbird.account.AmazonAccountManager;
import com.amazon.kso.blackbird.adActivity.AdEventRecorder;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueEvent;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueManager;
import com.amazon.kso.blackbird.blackbirdQueues.NetworkTask;
import com.amazon.kso.blackbird.cache.AdCacheContext;
import com.amazon.kso.blackbird.http.ReportUrlTask;
import com.amazon.kso.blackbird.jsEventsTracking.JSReportTaskGenerator;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.log.MetricsLogger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.metrics.Metrics;
import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.amazon.kso.blackbird.service.ads.adContexts.AdRequestContext;
import com.amazon.kso.blackbird.service.events.BaseEvent;
import com.amazon.kso.blackbird.util.Utils;
import com.amazon.kso.blackbird.weblab.WeblabController;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MeasurablePixelReportingHandler extends ImpressionReportingHandler {
    private static final Logger log = new Logger("kso.MeasurablePixelReportingHandler");
    private static final String EVENT_URL_PREFIX = "measurablePixelEvent_";

    public MeasurablePixelReportingHandler(final Context context, final JSReportTaskGenerator jsReportTaskGenerator,
                                           final AdCacheContext adCacheContext, final AdEventRecorder adEventRecorder,
                                           final AmazonAccountManager amazonAccountManager, final WeblabController weblabController) {
        super(context, jsReportTaskGenerator, adCacheContext, adEventRecorder, amazonAccountManager, weblabController);
    }

    /**
     * Builds the measurable URL from the "b" query parameter of the impression URL.
     * A pac impression URL is returned unchanged; any other URL yields an empty string.
     * @param impressionURL impression url of the ad
     * @return measurable URL, or null if the impression URL could not be parsed
     */
    private String getMeasurablePixelURL(final String impressionURL) {
        log.info("getMeasurablePixelURL", "get measurable url is called");
        String resultURL = null;
        try {
            // Any exception while parsing lands in the catch and leaves the result null. Examples
            // are a malformed URL, a URL with no query (getQuery returns null), or a pair without
            // '=' (indexOf gives -1, so substring(0, -1) throws).
            final URL oldURL = new URL(impressionURL);
            // Insertion order is kept, and when a key repeats, the later value replaces the
            // earlier one.
            final Map<String, String> params = new LinkedHashMap<String, String>();
            final String[] queries = oldURL.getQuery().split("&");
            String TPKeyStr;

            for(String query: queries) {
                // Splits at the first '=', so a value may itself contain '='; both halves are
                // percent-decoded as UTF-8.
                int splitter = query.indexOf("=");
                String key = URLDecoder.decode(query.substring(0, splitter), "UTF-8");
                String value = URLDecoder.decode(query.substring(splitter + 1), "UTF-8");
                params.put(key, value);
            }

            // The b parameter wins over the pac test below, which matches "pac" anywhere in the
            // full URL text, host and path included.
            if(params.containsKey("b")) {
                TPKeyStr = params.get("b");
                final URL tpURLStr = new URL(oldURL.getProtocol(), oldURL.getHost(), oldURL.getPort(),
                        "/x/px/" + TPKeyStr + "/atf/" + URLEncoder.encode("{\"atf\":true}", "utf-8"));
                resultURL = tpURLStr.toString();
            } else if (oldURL.toString().contains("pac")) {
                // a pac impression URL is reported as it is
                resultURL = impressionURL;
            } else {
                // neither a 'b' param nor pac
                resultURL = "";
            }
            log.info("getMeasurablePixelURL", resultURL);
        } catch (Exception e) {
            log.error("getMeasurablePixelURL", "Exception occurred while extracting measurable URL", e);
        }
        return resultURL;
    }

    @Override
    public List<NetworkTask> getJavaReportTask(final BlackbirdQueueEvent blackbirdQueueEvent,
                                               final BlackbirdQueueManager queueManager) {
        final BaseEvent baseEvent = blackbirdQueueEvent.getBaseEvent();
        final AdRequestContext adRequestContext = blackbirdQueueEvent.getAdRequestContext();
        final BlackbirdAd ad = baseEvent.getAd();

        log.info(
                "getJavaReportTask",
                "Reporting measurable pixel",
                "Placement name",
                ad.getPlacementName(),
                "Ad role",
                ad.getAdRole());
        log.debug(
                "getJavaReportTask",
                "Reporting measurable pixel",
                Utils.getSimpleNameFromClassName(baseEvent.getClass().getName()),
                baseEvent,
                Utils.getSimpleNameFromClassName(adRequestContext.getClass().getName()),
                adRequestContext);

        // Exactly one task is added, built from whatever the URL helper returned, including an
        // empty string or null.
        final List<NetworkTask> tasks = new ArrayList<>();

        // The event log and the counter below are recorded before the task is built, whatever URL
        // results.
        MetricsLogger.log(baseEvent);
        String measurablePixelURL = getMeasurablePixelURL(ad.getImpressionUrl());
        final String pfm = ReportingUtils.getPfmFromAdRequestContext(adRequestContext);
        // The counter is keyed by the pfm derived from the request context and by the ad's
        // placement name.
        Metrics.getMetrics().recordCounterMetric(BlackbirdMetrics.Blackbird.getMetricWithFields(
                BlackbirdMetrics.Blackbird.ReportMeasurableImpressionWithJava, pfm, ad.getPlacementName()));
        log.debug("getJavaReportTask", "getting a reportUrlTask with measurable URL: ", measurablePixelURL);
        tasks.add(new ReportUrlTask(measurablePixelURL, queueManager,
                ReportUrlTask.UrlType.IMPRESSION, baseEvent, adRequestContext));

        return tasks;
    }

    @Override
    public String getUniqueEventIdentifier(final BaseEvent baseEvent) {
        // The same constant is returned for every event, so all events handled here share one
        // identifier regardless of their contents.
        return EVENT_URL_PREFIX;
    }


    @Override
    protected boolean preProcessEvent(final AdRequestContext context, final BaseEvent baseEvent,
                                      final BlackbirdQueueManager queueManager) {
        // The screen state comes from Utils using the handler's Android context, not from the
        // state stored on the event.
        final String screenOffValue = Utils.getDeviceScreenState(this.context);

        // Only the exact string SCREEN_OFF rejects the event; the metric is tagged with that state
        // and false is returned, while any other state returns true.
        if(screenOffValue.equals("SCREEN_OFF")) {
            BlackbirdMetrics.Blackbird.recordCounterMetrics(BlackbirdMetrics.Blackbird.MeasurablePixelReceivedOnInvalidScreenState,
                    new String[]{screenOffValue});
            return false;
        }
        return true;
    }
}
