/*
 * Turns click events into click-tracking reports. preProcessEvent records screen-state and trigger
 * metrics, and it returns false when the device screen is off or an ad lacks a click-tracking URL.
 * getJavaReportTask builds one network task per queued event. That task is a plain ReportUrlTask
 * when the event has no third-party providers and a Report1pAnd3pTask otherwise. For main ads with
 * timestamps enabled, the click URL first gets the ets value inserted after its impression
 * segment.
 */
package com.amazon.kso.blackbird.clientEvents.handlers.reporting;

import android.content.Context;

import com.amazon.kso.blackbird.account.AmazonAccountInfo;
import com.amazon.kso.blackbird.account.AmazonAccountManager;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueEvent;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueManager;
import com.amazon.kso.blackbird.blackbirdQueues.NetworkTask;
import com.amazon.kso.blackbird.http.Report1pAnd3pTask;
import com.amazon.kso.blackbird.http.ReportUrlTask;
import com.amazon.kso.blackbird.jsEventsTracking.JSReportTaskGenerator;
import com.amazon.kso.blackbird.json.ThirdPartyProvider;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.log.MetricsLogger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.metrics.Metrics;
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetricDimensions;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;
import com.amazon.kso.blackbird.service.ads.AdRole;
import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.amazon.kso.blackbird.service.ads.FeaturedRotatorAd;
import com.amazon.kso.blackbird.service.ads.adContexts.AdRequestContext;
import com.amazon.kso.blackbird.service.ads.adContexts.LauncherAdRequestContext;
import com.amazon.kso.blackbird.service.events.BaseEvent;
import com.amazon.kso.blackbird.util.AdRefreshTrigger;
import com.amazon.kso.blackbird.util.RefreshUtils;
import com.amazon.kso.blackbird.util.ScreenStateManager;
import com.amazon.kso.blackbird.util.Utils;
import com.amazon.minerva.client.api.Predefined;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ClickReportingHandler extends BaseReportingHandler {

    private static final Logger log = new Logger("kso.ClickReportingHandler");

    /**
     * Supplies account info for metrics when the request context yields none, and decides whether
     * guest metrics are recorded.
     */
    private final AmazonAccountManager amazonAccountManager;
    /**
     * Read for the refresh trigger and for both screen-state checks.
     */
    private final Context context;

    public ClickReportingHandler(JSReportTaskGenerator jsReportTaskGenerator,
            AmazonAccountManager amazonAccountManager, Context context) {
        super(jsReportTaskGenerator);
        this.amazonAccountManager = amazonAccountManager;
        this.context = context;
    }

    /**
     * Builds the click report task, adding the event timestamp to the click-tracking URL of a main ad
     * when timestamps are enabled.
     * @param adActivity the clicked ad
     */
    private ReportUrlTask getReportClickTask(BlackbirdAd adActivity, BaseEvent baseEvent,
            AdRequestContext adRequestContext, BlackbirdQueueManager blackbirdQueueManager) {
        List<ThirdPartyProvider> thirdPartyProviders = ReportingUtils.getThirdPartyProviders(baseEvent);
        String clickUrl = adActivity.getClickTrackingUrl();
        // An ets of -1 is treated below as unusable.
        long ets = Utils.getValidEventTimeStamp(baseEvent.getCreationTimestamp());

        // Only MAIN-role ads with timestamps enabled get the URL rewritten. With ets of -1, the
        // URL stays unchanged and a counter keyed by the ad's placement is recorded instead.
        if (adActivity.getAdRole().equals(AdRole.MAIN) &&
                Utils.isTimeStampEnabled(baseEvent, adRequestContext)) {
            if (ets != -1)
                clickUrl = modifyClickUrl(clickUrl, String.valueOf(ets));
            else {
                BlackbirdMetrics.Blackbird.recordCounterMetrics(BlackbirdMetrics.Blackbird.ReportClickWithInvalidEts,
                        new String[]{adActivity.getPlacementName()});
            }
        }
        log.debug("getReportClickTask", "Click Reporting Url: ", clickUrl);
        // A null or empty provider list selects the plain ReportUrlTask. Any provider selects
        // Report1pAnd3pTask, which also receives the ad and the provider list.
        if (thirdPartyProviders == null || thirdPartyProviders.size() == 0) {
            log.debug("getReportClickTask", "getting a reportUrlTask");
            return new ReportUrlTask(clickUrl, blackbirdQueueManager,
                    ReportUrlTask.UrlType.CLICK, baseEvent, adRequestContext);
        } else {
            log.debug("getReportClickTask", "getting a report1pAnd3pTask");
            return new Report1pAnd3pTask(blackbirdQueueManager, clickUrl, ReportUrlTask.UrlType.CLICK,
                    adActivity, thirdPartyProviders, baseEvent, adRequestContext);
        }
    }

    /**
     * Inserts the ets segment right after the path segment that follows "/c/". For example,
     * "/x/c/abc123/rest" with ets "42" becomes "/x/c/abc123/{"ets"=42}/rest". A URL with no "/c/",
     * or no "/" after that segment, is returned unchanged.
     */
    private String modifyClickUrl(String clickUrl, String ets) {
        final String methodName = "modifyClickUrl";
        String clickUrlFormat = "/c/";
        int pos = clickUrl.indexOf(clickUrlFormat);
        if (pos < 0) {
            log.debug(methodName, "Invalid click URL: no " + clickUrlFormat + " found");
            return clickUrl;
        }
        // pos now points at the first character after "/c/". In the example above, that is the "a"
        // of "abc123".
        pos += clickUrlFormat.length();
        // this looks for "/" at the end of the impressionID string
        int endPos = clickUrl.indexOf("/", pos);
        // pos >= endPos catches an empty segment such as "/c//rest", which would otherwise get the
        // ets inserted directly after "/c/".
        if (endPos == -1 || pos >= endPos) {
            log.debug(methodName, "Invalid click URL: no impression ID");
            return clickUrl;
        }
        StringBuilder sb = new StringBuilder(clickUrl);
        // The insert goes before the slash at endPos, so the original trailing path keeps its own
        // leading slash.
        sb.insert(endPos, "/{\"ets\"=" + ets + "}");
        return sb.toString();
    }

    @Override
    public List<NetworkTask> getJavaReportTask(BlackbirdQueueEvent blackbirdQueueEvent,
            BlackbirdQueueManager blackbirdQueueManager) {
        BaseEvent baseEvent = blackbirdQueueEvent.getBaseEvent();
        final BlackbirdAd ad = baseEvent.getAd();

        List<NetworkTask> clickTasks = new ArrayList<>();
        // The event is logged before the click task is built.
        MetricsLogger.log(baseEvent);

        // Single click report task; it also reports to third-party providers when the event has any.
        clickTasks.add(getReportClickTask(ad, baseEvent, blackbirdQueueEvent.getAdRequestContext(), blackbirdQueueManager));

        return clickTasks;
    }

    @Override
    protected boolean isValidInput(AdRequestContext adRequestContext, BaseEvent baseEvent) {
        // Only null checks apply here. Unlike the Ceviche handler, no duplicate check is made.
        return adRequestContext != null && baseEvent != null;
    }

    @Override
    protected boolean preProcessEvent(AdRequestContext adRequestContext, BaseEvent baseEvent,
            BlackbirdQueueManager blackbirdQueueManager) {
        final String methodName = "preProcessEvent";
        // The trigger is used only as a log and metric dimension. It is read before any branch, so
        // even dropped clicks log it.
        String trigger = RefreshUtils.getRefreshTrigger(context);
        log.debug(methodName, "Click triggered by: " + trigger);

        final BlackbirdAd ad = baseEvent.getAd();
        final String placementName = ReportingUtils.getPlacementName(baseEvent);
        String screenState = Utils.getDeviceScreenState(context);
        // Marketplace id and cor serve only as fields of the screen-state counters.
        String marketplaceId = ReportingUtils.getPfmFromAdRequestContext(adRequestContext);
        String cor = ReportingUtils.getCorFromAdRequestContext(adRequestContext);
        // Two screen checks run. An off result from ScreenStateManager only records metrics and
        // lets the click continue. An off result from getDeviceScreenState records metrics and
        // returns false.
        boolean isScreenOn = ScreenStateManager.isScreenStateOn(context);
        final String screenStateHdmi = isScreenOn ? "SCREEN_ON" : "SCREEN_OFF";
        if (screenStateHdmi.equals("SCREEN_OFF")) {
            BlackbirdMetrics.Blackbird.recordCounterMetrics(BlackbirdMetrics.Blackbird.AdClickReceivedOnInvalidHdmiScreenState,
                    new String[]{marketplaceId, cor, placementName, screenStateHdmi});
            MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(MinervaBlackbirdMetrics.AdClickReceivedOnInvalidHdmiScreenState.getMetricDef(),
                    new HashMap<MinervaMetricDimensions, Object>() {
                        {
                            put(MinervaMetricDimensions.SCREEN_STATE, screenStateHdmi);
                            put(MinervaMetricDimensions.PLACEMENT_NAME, placementName);
                        }
                    }, new HashSet<Predefined>() {
                        {
                            add(Predefined.MARKETPLACE_ID);
                            add(Predefined.COUNTRY_OF_RESIDENCE);
                        }
                    }));
        }
        // Both screen checks can fire for the same click, recording both pairs of counters before
        // the return.
        if (screenState.equals("SCREEN_OFF")) {
            BlackbirdMetrics.Blackbird.recordCounterMetrics(BlackbirdMetrics.Blackbird.AdClickReceivedOnInvalidScreenState,
                    new String[]{marketplaceId, cor, placementName, screenState});
            MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(MinervaBlackbirdMetrics.AdClickReceivedOnInvalidScreenState.getMetricDef(),
                    new HashMap<MinervaMetricDimensions, Object>() {
                        {
                            put(MinervaMetricDimensions.SCREEN_STATE, screenState);
                            put(MinervaMetricDimensions.PLACEMENT_NAME, placementName);
                        }
                    }, new HashSet<Predefined>() {
                        {
                            add(Predefined.MARKETPLACE_ID);
                            add(Predefined.COUNTRY_OF_RESIDENCE);
                        }
                    }));
            return false;
        }

        // Clicks on FR merchandising content arrive without an ad and are tracked as "NonAd".
        if (ad == null) {
            log.debug(methodName, "click event received with null ad. This is expected for FR merch. content click events.");
            Metrics.getMetrics().recordCounterMetrics(BlackbirdMetrics.Blackbird.getMetricsWithFields(BlackbirdMetrics.Blackbird.ReportClickTrigger, "NonAd", trigger));
            MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(MinervaBlackbirdMetrics.ReportClickTrigger.getMetricDef(),
                    new HashMap<MinervaMetricDimensions, Object>() {
                        {
                            put(MinervaMetricDimensions.TRIGGER, trigger);
                            put(MinervaMetricDimensions.PLACEMENT_NAME, "NonAd");
                        }
                    }));
            // Only a launcher request context marks the next refresh as a content click for
            // ad-less clicks. An ad-less click returns true without any click-tracking URL check.
            if (adRequestContext instanceof LauncherAdRequestContext) {
                RefreshUtils.setRefreshTrigger(AdRefreshTrigger.CONTENT_CLICK.toString());
            }
            return true;
        }

        // The trigger metric for real ads is keyed by the ad's placement name instead of "NonAd".
        Metrics.getMetrics().recordCounterMetrics(BlackbirdMetrics.Blackbird.getMetricsWithFields(BlackbirdMetrics.Blackbird.ReportClickTrigger, ad.getPlacementName(),
                trigger));
        MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(MinervaBlackbirdMetrics.ReportClickTrigger.getMetricDef(),
                new HashMap<MinervaMetricDimensions, Object>() {
                    {
                        put(MinervaMetricDimensions.PLACEMENT_NAME, ad.getPlacementName());
                        put(MinervaMetricDimensions.TRIGGER, trigger);
                    }
                }));

        if (ad instanceof FeaturedRotatorAd) {
            // A featured rotator click marks the next refresh as a content click.
            RefreshUtils.setRefreshTrigger(AdRefreshTrigger.CONTENT_CLICK.toString());
        }

        // Only ads with a click-tracking URL are reported.
        if (StringUtils.isNotEmpty(ad.getClickTrackingUrl())) {
            // Account info comes from the request context first and falls back to the account
            // manager when that conversion returns null.
            AmazonAccountInfo accountInfo = convertAdRequestContextToAmazonAccountInfo(adRequestContext);
            if (accountInfo == null) {
                accountInfo = amazonAccountManager.getAmazonAccountInfo();
            }
            Metrics.getMetrics()
                    .recordCounterMetrics(ReportingUtils.getAdReportMetrics(accountInfo, ad, BlackbirdMetrics.Blackbird.ReportClick));
            MinervaMetrics.getMetrics().recordCounterMetric(
                    ReportingUtils.getAdReportMetricsMinerva(accountInfo, ad, MinervaBlackbirdMetrics.ReportClick.getMetricDef()));

            // Report ad TTL metrics
            ReportingUtils.reportAdTtlMetrics(ad, com.amazon.kso.blackbird.service.utils.Utils.getSimpleNameFromClassName(baseEvent.getClass().getName()));

            // Report non-member metrics for guest accounts
            if (amazonAccountManager.hasAmazonAccount() && amazonAccountManager.getAmazonAccountInfo().isGuest()) {
                // The guest test reads the manager's account, while these metrics still use the
                // accountInfo resolved above.
                Metrics.getMetrics()
                        .recordCounterMetrics(ReportingUtils.getAdReportMetrics(accountInfo, ad, BlackbirdMetrics.Blackbird.ReportClickNonmember));
                MinervaMetrics.getMetrics().recordCounterMetric(
                        ReportingUtils.getAdReportMetricsMinerva(accountInfo, ad, MinervaBlackbirdMetrics.ReportClickNonmember.getMetricDef()));
            }
            return true;
        }
        // Reached when the click-tracking URL is null or empty, so such ad clicks record only the
        // trigger metrics.
        return false;
    }
}
