/*
 * Turns viewability events into one pixel request each. isValidInput rejects missing context or
 * event, events the DedupeAwareHandler duplicate check flags, and ads with an empty impression
 * URL. preProcessEvent drops the event when the Arcus flag is on and the device screen is off, and
 * accepts ad-less events as they are. For MAIN and BACKUP ads with viewability enabled, it records
 * counters and accepts the event only if a pixel URL can be derived. getJavaReportTask rebuilds
 * that URL from the impression URL's host and "b" parameter, may append an event timestamp, and
 * wraps the result in a single ReportUrlTask.
 */
package com.amazon.kso.blackbird.clientEvents.handlers.reporting;

import android.content.Context;

import com.amazon.kso.blackbird.account.AmazonAccountInfo;
import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueEvent;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueManager;
import com.amazon.kso.blackbird.blackbirdQueues.NetworkTask;
import com.amazon.kso.blackbird.clientEvents.handlers.DedupeAwareHandler;
import com.amazon.kso.blackbird.http.ReportUrlTask;
import com.amazon.kso.blackbird.jsEventsTracking.JSReportTaskGenerator;
import com.amazon.kso.blackbird.json.BlackbirdJsonProcessor;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.log.MetricsLogger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.metrics.MetricDef;
import com.amazon.kso.blackbird.metrics.Metrics;
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetricDimensions;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;
import com.amazon.kso.blackbird.service.ads.AdRole;
import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.amazon.kso.blackbird.service.ads.adContexts.AdRequestContext;
import com.amazon.kso.blackbird.service.events.BaseEvent;
import com.amazon.kso.blackbird.service.events.ads.ViewabilityReportEvent;
import com.amazon.kso.blackbird.util.AmazonMarketplace;
import com.amazon.kso.blackbird.util.ScreenStateManager;
import com.amazon.kso.blackbird.util.Utils;
import com.amazon.kso.blackbird.util.ViewabilityPixelPayload;
import com.amazon.minerva.client.api.Predefined;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Handles viewability reporting events. This handler builds a viewability pixel
 * URL from the associated ad and context and creates the reporting task for it.
 */
public class ViewabilityReportingHandler extends DedupeAwareHandler {

    private static final Logger log = new Logger("kso." + ViewabilityReportingHandler.class.getSimpleName());
    /**
     * Prefix of the dedupe key built in getUniqueEventIdentifier; the viewability type is appended
     * to it.
     */
    private static final String EVENT_URL_PREFIX = "viewabilityEvent_";
    private final Context mContext;

    public ViewabilityReportingHandler(final JSReportTaskGenerator jsReportTaskGenerator, final Context context) {
        super(jsReportTaskGenerator);
        mContext = context;
    }

    /**
     * Performs two separate screen checks. The ScreenStateManager (HDMI) check only records
     * metrics. The Utils.getDeviceScreenState check, gated by an Arcus flag, decides suppression.
     * The method returns true only when that flag is on and the device state string is
     * "SCREEN_OFF".
     */
    private boolean isInvalidAdViewableImpression(final AdRequestContext adRequestContext,
            final BaseEvent baseEvent) {
        final String placementName = ReportingUtils.getPlacementName(baseEvent);
        final String screenState = Utils.getDeviceScreenState(mContext);
        final String pfmName = ReportingUtils.getPfmFromAdRequestContext(adRequestContext);
        final String corName = ReportingUtils.getCorFromAdRequestContext(adRequestContext);
        final String screenStateStr = (ScreenStateManager.isScreenStateOn(mContext)) ? "SCREEN_ON" : "SCREEN_OFF";
        // record viewable impressions received while the HDMI screen state is off
        if (screenStateStr.equals("SCREEN_OFF")) {
            BlackbirdMetrics.Blackbird.recordCounterMetrics(
                    BlackbirdMetrics.Blackbird.AdViewableImpressionReceivedOnInvalidHdmiScreenState, pfmName, corName,
                    placementName, screenStateStr);
            // The Minerva counter carries the screen state and placement as dimensions, plus the
            // predefined marketplace and country-of-residence dimensions.
            MinervaMetrics.getMetrics().recordCounterMetric(
                    MinervaBlackbirdMetrics.getMetricsWithDimensions(
                            MinervaBlackbirdMetrics.AdViewableImpressionReceivedOnInvalidHdmiScreenState
                                    .getMetricDef(),
                            new HashMap<MinervaMetricDimensions, Object>() {
                                {
                                    put(MinervaMetricDimensions.SCREEN_STATE, screenStateStr);
                                    put(MinervaMetricDimensions.PLACEMENT_NAME, placementName);
                                }
                            }, new HashSet<Predefined>() {
                                {
                                    add(Predefined.MARKETPLACE_ID);
                                    add(Predefined.COUNTRY_OF_RESIDENCE);
                                }
                            }));
        }

        // If the flag is off, a screen-off impression is at most counted above and is still
        // reported; only flag on plus device state "SCREEN_OFF" suppresses it.
        if (ArcusManager.getInstance(ArcusManagerType.BLACKBIRD)
                .getBoolean(BlackbirdArcusManagedProperty.DISABLE_VIEWABLE_IMPRESSION_ON_INVALID_SCREEN_STATE)
                && screenState.equals("SCREEN_OFF")) {
            log.debug("isInvalidAdImpression", "Suppress viewable impression reported for InlineAd when screen state is: " + screenState);
            BlackbirdMetrics.Blackbird.recordCounterMetrics(
                    BlackbirdMetrics.Blackbird.AdViewableImpressionReceivedOnInvalidScreenState, pfmName, corName,
                    placementName, screenState);
            MinervaMetrics.getMetrics().recordCounterMetric(
                    MinervaBlackbirdMetrics.getMetricsWithDimensions(
                            MinervaBlackbirdMetrics.AdViewableImpressionReceivedOnInvalidScreenState.getMetricDef(),
                                    new HashMap<MinervaMetricDimensions, Object>() {{
                                        put(MinervaMetricDimensions.SCREEN_STATE, screenState);
                                        put(MinervaMetricDimensions.PLACEMENT_NAME, placementName);
                                    }},
                                    new HashSet<Predefined>(){ { add(Predefined.MARKETPLACE_ID); add(Predefined.COUNTRY_OF_RESIDENCE);}}));
            // A true result makes preProcessEvent return false, so the event is dropped before any
            // report task is built.
            return true;
        }
        return false;
    }

    private boolean isViewabilityEnabled() {
        // The flag is read from the BLACKBIRD Arcus instance on every call; no value is kept in
        // this class.
        return ArcusManager.getInstance(ArcusManagerType.BLACKBIRD)
                .getBoolean(BlackbirdArcusManagedProperty.ENABLE_VIEWABILITY);
    }

    /**
     * Creates a single {@link ReportUrlTask} for viewability reporting.
     *
     * @param currentEvent
     *            the event to report as seen
     * @param blackbirdQueueManager
     *            the queue manager handed to the reporting task
     * @return a list of one viewability reporting task, wrapped in a list.
     */
    @Override
    public List<NetworkTask> getJavaReportTask(final BlackbirdQueueEvent currentEvent,
            final BlackbirdQueueManager blackbirdQueueManager) {
        final BaseEvent baseEvent = currentEvent.getBaseEvent();
        final AdRequestContext adRequestContext = currentEvent.getAdRequestContext();
        List<NetworkTask> networkTasks = new ArrayList<>();
        BlackbirdAd blackbirdAd = baseEvent.getAd();
        // The ad is dereferenced without a null check here, unlike in preProcessEvent.
        log.info("getJavaReportTask", "Logging viewable impression", "Placement name", blackbirdAd.getPlacementName(),
                "Ad role", blackbirdAd.getAdRole());
        log.debug("getJavaReportTask", "Logging viewable impression",
                com.amazon.kso.blackbird.service.utils.Utils.getSimpleNameFromClassName(baseEvent.getClass().getName()),
                baseEvent,
                com.amazon.kso.blackbird.service.utils.Utils.getSimpleNameFromClassName(adRequestContext.getClass()
                        .getName()), adRequestContext);
        ViewabilityReportEvent viewabilityReportEvent = (ViewabilityReportEvent) baseEvent;
        // This is the same derivation preProcessEvent uses to accept MAIN and BACKUP ads, which it
        // accepts only when the result is non-null.
        URL viewabilityPixelURL = getViewabilityPixelURL(blackbirdAd.getImpressionUrl(), viewabilityReportEvent);
        String finalUrl = viewabilityPixelURL.toString();

        // A value of -1L marks a creation timestamp that the helper judged invalid.
        long durationSinceEpochMillis = Utils.getValidEventTimeStamp(baseEvent.getCreationTimestamp());
        // Only MAIN ads with timestamps enabled for this event and context get the suffix; BACKUP
        // ads are sent with the bare pixel URL.
        if (blackbirdAd.getAdRole().equals(AdRole.MAIN)
                && Utils.isTimeStampEnabled(baseEvent, adRequestContext)) {
            if (durationSinceEpochMillis != -1L) {
                String milliSeconds = String.valueOf(durationSinceEpochMillis);
                // The suffix is appended as is, with no separator and no encoding: a timestamp of
                // 1234 makes the URL end with {"ets"=1234}.
                finalUrl = viewabilityPixelURL.toString().concat("{\"ets\"=" + milliSeconds + "}");
                BlackbirdMetrics.Blackbird.recordCounterMetrics(BlackbirdMetrics.Blackbird.ReportViewabilityWithEts,
                        blackbirdAd.getPlacementName());
            }
            else {
                // With timestamps enabled but invalid, the URL is sent without a suffix, and only
                // the invalid-ets counter records it.
                BlackbirdMetrics.Blackbird.recordCounterMetrics(BlackbirdMetrics.Blackbird.ReportViewabilityWithInvalidEts,
                        blackbirdAd.getPlacementName());
            }
        }
        MetricsLogger.log(baseEvent);

        log.debug("getJavaReportTask", "Viewability Reporting Url: ", finalUrl);
        // The task carries the final URL, the event and the context, and is typed
        // VIEWABLE_IMPRESSION; the returned list always holds this single task.
        NetworkTask networkTask = new ReportUrlTask(finalUrl, blackbirdQueueManager,
                ReportUrlTask.UrlType.VIEWABLE_IMPRESSION, baseEvent, adRequestContext);
        networkTasks.add(networkTask);
        return networkTasks;
    }

    @Override
    public String getUniqueEventIdentifier(BaseEvent event) {
        // Yields "viewabilityEvent_" followed by the type, so two events get different keys only
        // when their viewability types differ. The cast assumes a ViewabilityReportEvent.
        return EVENT_URL_PREFIX + ((ViewabilityReportEvent) event).getViewabilityType();
    }

    /**
     * Provides the ViewabilityURL for the given ViewabilityReportEvent, generated from
     * the impression URL's host and its "b" query parameter as
     * /x/px/{b}/v/{encoded viewability payload}. Preview impression URLs ("/pac?")
     * are returned unchanged.
     *
     * @param impressionUrl
     *            the impression URL, must not be {@code null}
     * @param viewabilityReportEvent
     *            the viewability report event, must not be {@code null}
     * @return the viewability URL, or {@code null} if there were problems parsing
     *         the input or no viewability URL could be derived
     */
    public URL getViewabilityPixelURL(String impressionUrl, final ViewabilityReportEvent viewabilityReportEvent) {
        URL viewabilityURL = null;
        URL url = null;
        try {
            // A malformed impression URL throws MalformedURLException, which is caught below and
            // gives null.
            url = new URL(impressionUrl);
            Map<String, String> query_pairs = new LinkedHashMap<String, String>();
            String query = url.getQuery();
            // A URL with no query makes getQuery return null, and split then throws; that
            // exception is also caught and gives null.
            String[] pairs = query.split("&");
            for (String pair : pairs) {
                // A pair without "=" gives idx -1, so substring(0, -1) throws and the method
                // returns null; with a repeated key, the last value wins.
                int idx = pair.indexOf("=");
                query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"),
                        URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
            }
            if (query_pairs.containsKey("b")) {
                viewabilityURL = new URL(url.getProtocol(), url.getHost(), url.getPort(),
                        "/x/px/" + query_pairs.get("b") + "/v/" + URLEncoder.encode(
                                BlackbirdJsonProcessor.writeJsonAsString(new ViewabilityPixelPayload(viewabilityReportEvent)), "utf-8"));
                log.info("getViewabilityPixelURL", viewabilityURL.toString());
            } else if (impressionUrl.contains("/pac?")) {
                viewabilityURL = url;
                log.info("getViewabilityPixelURL",
                        "ViewabilityURL is same as ImpressionURL for Preview Ads for QA testing: "
                                + viewabilityURL.toString());
            }
        } catch (Exception e) {
            log.error("getViewabilityPixelURL", "Exception occurred while extracting viewability URL", e);
        }
        return viewabilityURL;
    }

    @Override
    protected boolean isValidInput(AdRequestContext adRequestContext, BaseEvent baseEvent) {
        // Events without an ad are accepted; events with an ad need a non-empty impression URL.
        return adRequestContext != null && baseEvent != null && !isDuplicateEvent(mContext, baseEvent)
                && (baseEvent.getAd() == null || StringUtils.isNotEmpty(baseEvent.getAd().getImpressionUrl()));
    }

    @Override
    protected boolean preProcessEvent(AdRequestContext adRequestContext, BaseEvent baseEvent,
            BlackbirdQueueManager blackbirdQueueManager) {
        final BlackbirdAd blackbirdAd = baseEvent.getAd();
        // The suppression check runs before the null-ad check, so screen-state metrics are also
        // recorded for ad-less events.
        if (isInvalidAdViewableImpression(adRequestContext, baseEvent)) {
            return false;
        } else if (blackbirdAd == null) {
            log.debug("preProcessEvent", "viewability event received with null ad. This is expected for FR merch. content viewability events.");
            // Ad-less events skip the viewability flag, the role filter, the metrics and the URL
            // check.
            return true;
        }
        ViewabilityReportEvent viewabilityReportEvent = (ViewabilityReportEvent) baseEvent;
        // only viewable events of AdRole.MAIN and AdRole.BACKUP ads are reported
        if (isViewabilityEnabled() &&
                (blackbirdAd.getAdRole().equals(AdRole.MAIN) || blackbirdAd.getAdRole().equals(AdRole.BACKUP))) {
            // The PFM from the account info is mapped to a marketplace name for the metric fields.
            final AmazonAccountInfo amazonAccountInfo = convertAdRequestContextToAmazonAccountInfo(adRequestContext);
            final Set<MetricDef> viewableImpressionFields = new HashSet<>();
            // The fields are the marketplace name and "placement:type"; for example, placement P
            // and type T give the field "P:T".
            viewableImpressionFields.addAll(
                    BlackbirdMetrics.Blackbird.getMetricsWithFields(BlackbirdMetrics.Blackbird.ReportViewableImpression,
                            AmazonMarketplace.getNameForPFM(amazonAccountInfo.getPfm()),
                            blackbirdAd.getPlacementName() + ":"
                                    + viewabilityReportEvent.getViewabilityType().toString()));
            for (MetricDef currentAdReportedDetails : viewableImpressionFields) {
                Metrics.getMetrics().recordCounterMetric(currentAdReportedDetails);
            }

            MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(
                    MinervaBlackbirdMetrics.ReportViewableImpressionWithType.getMetricDef(),
                    new HashMap<MinervaMetricDimensions, Object>() {
                        {
                            put(MinervaMetricDimensions.PLACEMENT_NAME, blackbirdAd.getPlacementName());
                            put(MinervaMetricDimensions.VIEWABILITY_TYPE,
                                    viewabilityReportEvent.getViewabilityType().toString());
                        }
                    }, new HashSet<Predefined>() {{
                        add(Predefined.MARKETPLACE_ID);
                        add(Predefined.COUNTRY_OF_RESIDENCE);
                    }}));

            // A second pair of ReportViewableImpression counters is keyed by the event's pmet
            // suffix rather than by placement and type.
            Metrics.getMetrics().recordCounterMetric(BlackbirdMetrics.Blackbird.getMetricWithFields(BlackbirdMetrics.Blackbird.ReportViewableImpression, ReportingUtils.getEventPmetSuffix(viewabilityReportEvent)));
            MinervaMetrics.getMetrics().recordCounterMetric(ReportingUtils.getMetricWithEventPmet(MinervaBlackbirdMetrics.ReportViewableImpression.getMetricDef(), viewabilityReportEvent));

            // The pixel URL is derived here only to check it; getJavaReportTask derives it again
            // from the same inputs.
            if (getViewabilityPixelURL(blackbirdAd.getImpressionUrl(), viewabilityReportEvent) != null) {
                return true;
            }
        }

        // Reached when viewability is disabled, when the ad role is neither MAIN nor BACKUP, or
        // when no pixel URL can be derived.
        return false;
    }
}
