/*
 * Decides whether a client impression event should be reported, then queues the reporting work and
 * builds the network task for it. processEvent runs the steps in order. isValidInput checks for
 * nulls, screen state and duplicates. Screen-magnifier events are dropped. preProcessEvent emits
 * metrics, marks main ads used in the shared cache under the reactive refresh lock and may start a
 * reactive ad refresh. The event itself is then queued, along with optional measurable-pixel and
 * instrumented-pixel events. getJavaReportTask turns a queued event into a single ReportUrlTask or
 * Report1pAnd3pTask for the ad's impression URL.
 */
package com.amazon.kso.blackbird.clientEvents.handlers.reporting;

import android.content.Context;

import com.amazon.kso.blackbird.account.AmazonAccountInfo;
import com.amazon.kso.blackbird.account.AmazonAccountManager;
import com.amazon.kso.blackbird.adActivity.AdEventRecorder;
import com.amazon.kso.blackbird.adActivity.ImpressionLossMetricManager;
import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueEvent;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueManager;
import com.amazon.kso.blackbird.blackbirdQueues.NetworkTask;
import com.amazon.kso.blackbird.cache.AdCacheContext;
import com.amazon.kso.blackbird.clientEvents.EventIdentifier;
import com.amazon.kso.blackbird.clientEvents.handlers.DedupeAwareHandler;
import com.amazon.kso.blackbird.http.AdRefreshTask;
import com.amazon.kso.blackbird.http.Report1pAnd3pTask;
import com.amazon.kso.blackbird.http.ReportUrlTask;
import com.amazon.kso.blackbird.jsEventsTracking.JSReportTaskGenerator;
import com.amazon.kso.blackbird.json.ThirdPartyProvider;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.log.MetricsLogger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics.Blackbird;
import com.amazon.kso.blackbird.metrics.Metrics;
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetricDimensions;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;
import com.amazon.kso.blackbird.refresh.ReactiveRefreshStrategy;
import com.amazon.kso.blackbird.service.ads.AdRole;
import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.amazon.kso.blackbird.service.ads.TileAd;
import com.amazon.kso.blackbird.service.ads.adContexts.AdRequestContext;
import com.amazon.kso.blackbird.service.events.BaseEvent;
import com.amazon.kso.blackbird.util.PlacementEvent;
import com.amazon.kso.blackbird.util.RefreshUtils;
import com.amazon.kso.blackbird.util.ScreenStateManager;
import com.amazon.kso.blackbird.util.Utils;
import com.amazon.kso.blackbird.weblab.WeblabController;
import com.amazon.minerva.client.api.Predefined;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Handles reporting of impression events sent by clients.
 */
public class ImpressionReportingHandler extends DedupeAwareHandler {
    private static final Logger log = new Logger("kso.ImpressionReportingHandler");

    /**
     * Returned unchanged by getUniqueEventIdentifier, so every impression event gets this same
     * identifier whatever its content.
     */
    private static final String EVENT_URL_PREFIX = "impressionEvent_";

    /**
     * Used for the device screen-state queries, duplicate checks, the refresh trigger lookup and
     * the downstream-reporting decision; protected so subclasses can read it.
     */
    protected final Context context;

    /**
     * Shared ad cache: main-role ads are marked used here after an impression, and it is handed to
     * each reactive AdRefreshTask and ReactiveRefreshStrategy.
     */
    private final AdCacheContext cacheContext;

    private final AmazonAccountManager amazonAccountManager;

    /**
     * Receives the per-placement impression record and latest-timestamp events, and is passed into
     * the refresh task, its strategy and the impression-loss counter.
     */
    private final AdEventRecorder adEventRecorder;

    private final WeblabController weblabController;

    /**
     * The JS report task generator goes to DedupeAwareHandler; all other collaborators are kept
     * for the handler's own use.
     */
    public ImpressionReportingHandler(final Context context,
                                      final JSReportTaskGenerator jsReportTaskGenerator,
                                      final AdCacheContext cacheContext, AdEventRecorder adEventRecorder,
                                      final AmazonAccountManager amazonAccountManager,
                                      final WeblabController weblabController) {
        super(jsReportTaskGenerator);
        this.context = context;
        this.cacheContext = cacheContext;
        this.adEventRecorder = adEventRecorder;
        this.amazonAccountManager = amazonAccountManager;
        this.weblabController = weblabController;
    }

    /**
     * Notes the impression for the ad's placement, then schedules a P0 AdRefreshTask driven by a
     * ReactiveRefreshStrategy built for this ad. System.nanoTime() is captured at scheduling as
     * the task's start time, and the latency later handed to the listener is recorded under the
     * "Reactive" strategy label.
     */
    private void handleReactiveAdRefreshAction(BlackbirdAd blackbirdAd, BlackbirdQueueManager blackbirdQueueManager) {
        // Only success is handled here; the listener records the refresh latency in both the
        // Blackbird and Minerva metric systems with the same "Reactive" label.
        final AdRefreshTask.IAdRefreshStatusListener reactiveAdRefreshListener = new AdRefreshTask.IAdRefreshStatusListener() {
            @Override
            public void onCompleted(long refreshLatency) {
                log.debug("handleReactiveAdRefreshAction.onCompleted", "Completed : PeriodicAdSync");

                Metrics.getMetrics().recordTimerMetrics(Blackbird.getMetricsWithFields(Blackbird.RefreshStrategyLatency,
                        "Reactive"), refreshLatency);
                MinervaMetrics.getMetrics().recordTimerMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(
                        MinervaBlackbirdMetrics.RefreshStrategyLatency.getMetricDef(), new HashMap<MinervaMetricDimensions, Object>() {{
                            put(MinervaMetricDimensions.STRATEGY, "Reactive");
                        }}), refreshLatency);
            }
        };

        adEventRecorder.impressionReceivedForPlacement(blackbirdAd.getPlacementName());
        blackbirdQueueManager.executeP0Task(new AdRefreshTask(blackbirdQueueManager, context, cacheContext,
                reactiveAdRefreshListener, new ReactiveRefreshStrategy(cacheContext, blackbirdAd, adEventRecorder),
                System.nanoTime(), weblabController, adEventRecorder));
    }

    /**
     * Two screen signals are read. The HDMI state from ScreenStateManager only emits metrics, even
     * after a delayed re-check. Only the device screen state from Utils, read once at the very
     * start and therefore before any wait, decides the result. Example: HDMI off but device screen
     * on gives two or four metrics and a false return, so the impression stays valid.
     */
    private boolean isInvalidAdImpression(AdRequestContext adRequestContext, BaseEvent event) {
        String screenState = Utils.getDeviceScreenState(context);
        boolean isInvalidImpression = false;

        String hdmiScreenState;
        String invalidScreenState;
        final String placementName = ReportingUtils.getPlacementName(event);
        String pfm = ReportingUtils.getPfmFromAdRequestContext(adRequestContext);
        String cor = ReportingUtils.getCorFromAdRequestContext(adRequestContext);

        if (ScreenStateManager.isScreenStateOn(context)) {
            hdmiScreenState = "SCREEN_ON";
        } else {
            hdmiScreenState = "SCREEN_OFF";
        }
        // check if the device is actually in ON (screenstate) - CHECK #1
        if (hdmiScreenState.equals("SCREEN_OFF")) {
            Blackbird.recordCounterMetrics(Blackbird.AdImpressionReceivedOnInvalidHdmiScreenState, pfm,
                    cor, placementName, hdmiScreenState);
            MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(
                    MinervaBlackbirdMetrics.AdImpressionReceivedOnInvalidHdmiScreenState.getMetricDef(),
                    new HashMap<MinervaMetricDimensions, Object>() {{
                        put(MinervaMetricDimensions.SCREEN_STATE, hdmiScreenState);
                        put(MinervaMetricDimensions.PLACEMENT_NAME, placementName);
                    }},
                    new HashSet<Predefined>() {{
                        add(Predefined.MARKETPLACE_ID);
                        add(Predefined.COUNTRY_OF_RESIDENCE);
                    }}));
            // The wait blocks the calling thread for the configured interval on every impression
            // that arrives while HDMI is off. An interrupt ends the wait early, and the re-check
            // then runs at once.
            long waitTimeOutInMillis = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getLong(
                    BlackbirdArcusManagedProperty.SCREEN_CHECK_INTERVAL_MILLISECS);
            try {
                Thread.sleep(waitTimeOutInMillis);
            } catch (InterruptedException e) {
                log.warn("hdmiScreenStatus", "Interrupted while waiting for retry!", e);
            }
            // Re-reads the HDMI state after the wait, so a display that came back on in the
            // meantime emits no second metric.
            if (ScreenStateManager.isScreenStateOn(context)) {
                invalidScreenState = "SCREEN_ON";
            } else {
                invalidScreenState = "SCREEN_OFF";
            }
            // re-emit metric if device still is in OFF state - CHECK #2 (delayed)
            if (invalidScreenState.equals("SCREEN_OFF")) {
                // Uses a different Blackbird counter from the first check, so the count of
                // impressions still off after the wait can be told apart from the first-check
                // count.
                Blackbird.recordCounterMetrics(Blackbird.InvalidHdmiScreenStateOnRetry, pfm,
                        cor, placementName, invalidScreenState);
                MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(
                        MinervaBlackbirdMetrics.AdImpressionReceivedOnInvalidHdmiScreenState.getMetricDef(),
                        new HashMap<MinervaMetricDimensions, Object>() {{
                            put(MinervaMetricDimensions.SCREEN_STATE, invalidScreenState);
                            put(MinervaMetricDimensions.PLACEMENT_NAME, placementName);
                        }},
                        new HashSet<Predefined>() {{
                            add(Predefined.MARKETPLACE_ID);
                            add(Predefined.COUNTRY_OF_RESIDENCE);
                        }}));
            }
        }

        //todo: add a listener which listens only for screen on cases
        //todo: add arcus toggle to control the feature flow

        // check if the ad is actually displayed from a valid screen state
        if (screenState.equals("SCREEN_OFF")) {
            // This device-level screen value was captured before the HDMI wait, so the decision
            // reflects the state when the method was entered.
            log.debug("isInvalidAdImpression", "Suppress impression reported for InlineAd when screen state is: "
                + screenState + ". Impression timestamp: " + event.getCreationTimestamp());
            Blackbird.recordCounterMetrics(Blackbird.AdImpressionReceivedOnInvalidScreenState, pfm, cor,
                    placementName, screenState);
            MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(
                    MinervaBlackbirdMetrics.AdImpressionReceivedOnInvalidScreenState.getMetricDef(),
                    new HashMap<MinervaMetricDimensions, Object>() {{
                        put(MinervaMetricDimensions.SCREEN_STATE, screenState);
                        put(MinervaMetricDimensions.PLACEMENT_NAME, placementName);
                    }},
                    new HashSet<Predefined>() {{
                        add(Predefined.MARKETPLACE_ID);
                    }}));
            // The only place the result becomes true; isValidInput then rejects the event before
            // any dedupe check runs.
            isInvalidImpression = true;
        }

        return isInvalidImpression;
    }

    /**
     * Waits up to 500 ms for the lock shared with ReactiveRefreshStrategy, so marking the ad used
     * does not interleave with a reactive refresh that holds it. tryLock's boolean result is not
     * checked. If the wait times out, markUsed still runs without the lock. That is why the
     * finally block unlocks only when this thread actually holds the lock; unlocking a lock the
     * thread does not own would throw.
     */
    private void markImpressedAdUsed(BlackbirdAd blackbirdAd) {
        try {
            ReactiveRefreshStrategy.REACTIVE_REFRESH_LOCK.tryLock(500L, TimeUnit.MILLISECONDS);
            try {
                cacheContext.markUsed(blackbirdAd);
            } finally {
                if (ReactiveRefreshStrategy.REACTIVE_REFRESH_LOCK.isHeldByCurrentThread()) {
                    ReactiveRefreshStrategy.REACTIVE_REFRESH_LOCK.unlock();
                }
            }
        } catch (InterruptedException e) {
            // If tryLock is interrupted, markUsed is skipped entirely because the exception leaves
            // before the inner try. The interrupt flag is restored so callers up the stack can
            // still see it.
            Thread.currentThread().interrupt();
            log.error("preProcessEvent", "Interrupted Exception marking ad used", e);
        }
    }

    /**
     * Builds the network task that reports the impression URL of the event's ad
     * @param event queued impression event
     * @param blackbirdQueueManager queue manager the task runs on
     * @return list holding the reporting task
     */
    @Override
    public List<NetworkTask> getJavaReportTask(BlackbirdQueueEvent event, BlackbirdQueueManager blackbirdQueueManager) {
        // The ad is taken from the wrapped base event, and the request context is taken from the
        // queue event itself.
        BaseEvent impressionEvent = event.getBaseEvent();
        AdRequestContext adRequestContext = event.getAdRequestContext();
        BlackbirdAd ad = impressionEvent.getAd();
        log.info("getJavaReportTask", "Reporting impression", "Placement name", ad.getPlacementName(), "Ad role", ad.getAdRole());
        log.debug("getJavaReportTask", "Reporting impression",
                Utils.getSimpleNameFromClassName(impressionEvent.getClass().getName()), impressionEvent,
                Utils.getSimpleNameFromClassName(adRequestContext.getClass().getName()), adRequestContext);

        List<NetworkTask> reportingNetworkTasks = new ArrayList<>();
        MetricsLogger.log(impressionEvent);
        List<ThirdPartyProvider> thirdPartyProviders =
                ReportingUtils.getThirdPartyProviders(impressionEvent);
        String reportingUrl = ad.getImpressionUrl();
        // A timestamp the helper judges unusable comes back as -1L. In that case the URL is left
        // unchanged and only a counter is recorded.
        long eventTimeStamp = Utils.getValidEventTimeStamp(impressionEvent.getCreationTimestamp());
        // Only MAIN-role ads with timestamp reporting enabled get the creation time appended.
        // Example: with an impression URL ending in ?a=1 and an ets of 42, the result ends in
        // ?a=1&pj={"ets":42}.
        if (ad.getAdRole().equals(AdRole.MAIN) && Utils.isTimeStampEnabled(impressionEvent, adRequestContext)) {
            if (eventTimeStamp != -1L) {
                String creationTimeStamp = String.valueOf(eventTimeStamp);
                reportingUrl = ad.getImpressionUrl().concat("&pj=" + "{\"ets\":" + creationTimeStamp + "}");
            } else {
                Blackbird.recordCounterMetrics(Blackbird.ReportImpressionWithInvalidEts, ad.getPlacementName());
            }
        }

        String pfm = ReportingUtils.getPfmFromAdRequestContext(adRequestContext);
        // Counts every impression that reaches Java-side reporting, keyed by pfm and placement,
        // whether or not the timestamp was added.
        Metrics.getMetrics().recordCounterMetric(Blackbird.getMetricWithFields(Blackbird.ReportImpressionWithJava, pfm,
                ad.getPlacementName()));
        log.debug("getJavaReportTask", "Impression Reporting Url: ", reportingUrl);

        NetworkTask ddlJavaReportTask;
        // A null or empty provider list means only the first-party URL is called, so a plain
        // ReportUrlTask is enough. Otherwise Report1pAnd3pTask gets both the URL and the
        // providers. Either way the returned list holds exactly one task.
        if (thirdPartyProviders == null || thirdPartyProviders.size() == 0) {
            log.debug("getJavaReportTask", "getting a reportUrlTask");
            ddlJavaReportTask = new ReportUrlTask(reportingUrl,
                    blackbirdQueueManager, ReportUrlTask.UrlType.IMPRESSION, impressionEvent, adRequestContext);
        } else {
            log.debug("getJavaReportTask", "getting a report1pAnd3pTask");
            ddlJavaReportTask = new Report1pAnd3pTask(blackbirdQueueManager, reportingUrl,
                    ReportUrlTask.UrlType.IMPRESSION, ad, thirdPartyProviders, impressionEvent, adRequestContext);
        }

        reportingNetworkTasks.add(ddlJavaReportTask);

        return reportingNetworkTasks;
    }

    @Override
    public String getUniqueEventIdentifier(BaseEvent baseEvent) {
        // The event argument is ignored; the same prefix is returned for every impression.
        return EVENT_URL_PREFIX;
    }

    @Override
    protected boolean isValidInput(AdRequestContext adRequestContext, BaseEvent baseEvent) {
        // The && chain short-circuits left to right. The null checks run first so no helper sees
        // null. The screen check runs next and may sleep. The two duplicate checks run only for
        // screen-valid impressions. The merch check receives the current time in whole epoch
        // seconds, e.g. 1500 ms elapsed since the epoch becomes 1.
        return adRequestContext != null
                && baseEvent != null
                && !isInvalidAdImpression(adRequestContext, baseEvent)
                && !isDuplicateEvent(context, baseEvent)
                && !isDuplicateMerchImpression(baseEvent, System.currentTimeMillis() / 1000);
    }

    /**
     * Marks an ad as used, updates the refresh manager if needed, retrieves amazonAccountInfo and emits impressed ad
     * metrics
     * @return - whether the event should be reported given ad
     */
    @Override
    protected boolean preProcessEvent(AdRequestContext adRequestContext, BaseEvent baseEvent, BlackbirdQueueManager blackbirdQueueManager) {
        // The trigger is looked up once and used as a metric dimension on both the non-ad and the
        // ad paths.
        String trigger = RefreshUtils.getRefreshTrigger(context);
        log.debug("preProcessEvent", "Impression triggered by: " + trigger);
        final BlackbirdAd ad = baseEvent.getAd();
        // Events without an ad record their trigger under the placement name "NonAd" and return
        // true with no cache, refresh or account work. processEvent then continues to the queuing
        // steps for them.
        if (ad == null) {
            log.debug("preProcessEvent", "impression event received with null ad. " +
                    "This is expected for FR merch. content impression events.");
            Metrics.getMetrics().recordCounterMetrics(
                    Blackbird.getMetricsWithFields(Blackbird.ReportImpressionTrigger, "NonAd",
                            trigger));
            MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(
                    MinervaBlackbirdMetrics.ReportImpressionTrigger.getMetricDef(),
                    new HashMap<MinervaMetricDimensions, Object>() {{
                        put(MinervaMetricDimensions.PLACEMENT_NAME, "NonAd");
                        put(MinervaMetricDimensions.TRIGGER, trigger);
                    }},
                    new HashSet<Predefined>() {{
                        add(Predefined.MARKETPLACE_ID);
                        add(Predefined.COUNTRY_OF_RESIDENCE);
                    }}));
            return true;
        }

        Metrics.getMetrics().recordCounterMetrics(
                Blackbird.getMetricsWithFields(Blackbird.ReportImpressionTrigger, ad.getPlacementName(),
                        trigger));
        MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(
                MinervaBlackbirdMetrics.ReportImpressionTrigger.getMetricDef(),
                new HashMap<MinervaMetricDimensions, Object>() {{
                    put(MinervaMetricDimensions.PLACEMENT_NAME, ad.getPlacementName());
                    put(MinervaMetricDimensions.TRIGGER, trigger);
                }},
                new HashSet<Predefined>() {{
                    add(Predefined.MARKETPLACE_ID);
                    add(Predefined.COUNTRY_OF_RESIDENCE);
                }}));

        // Impression-loss accounting and the latest-timestamp update run for every impression with
        // an ad, before the role and tile checks.
        ImpressionLossMetricManager.countPlacementRefreshMiss(ad.getPlacementName(), adEventRecorder);

        // Updates placement event latest timestamp to adEventRecorder for every impression
        adEventRecorder.recordPlacementEventLatestTimestamp(
                new PlacementEvent(ad.getPlacementName(), EventIdentifier.AD_IMPRESSION_EVENT.toString()));

        // Only MAIN-role ads are marked used in the cache; other roles leave the cache untouched.
        if (ad.getAdRole() == AdRole.MAIN) {
            markImpressedAdUsed(ad);
        }

        //todo: find a way to handle these cases -for different placements - delete the ad from cache etc.
        if (ad instanceof TileAd && ((TileAd) ad).getTilePosition() != 0) {
            // Tiles other than the first one trigger no reactive refresh
        } else {
            // Reached for any non-tile ad and for the tile at position 0; other tile positions
            // trigger no refresh and skip this downstream check. When the event is not meant for
            // the downstream service, the method returns true here and skips the impression-URL
            // metrics. processEvent then evaluates the same condition again and skips queuing.
            handleReactiveAdRefreshAction(ad, blackbirdQueueManager);
            if (!Utils.shouldReportToDownstreamService(baseEvent, context)) {
                return true;
            }
        }

        // An ad without an impression URL falls through to return false, and processEvent then
        // stops before queuing the event or any pixel events.
        if (StringUtils.isNotEmpty(ad.getImpressionUrl())) {
            // Account info derived from the request context is preferred. When none can be built,
            // the account manager's current account is used instead, and that account supplies the
            // metric dimensions.
            AmazonAccountInfo amazonAccountInfo = convertAdRequestContextToAmazonAccountInfo(adRequestContext);
            if (amazonAccountInfo == null) {
                amazonAccountInfo = amazonAccountManager.getAmazonAccountInfo();
            }

            Metrics.getMetrics().recordCounterMetrics(ReportingUtils.getAdReportMetrics(amazonAccountInfo, ad,
                    Blackbird.ReportImpression));
            MinervaMetrics.getMetrics().recordCounterMetric(ReportingUtils.getAdReportMetricsMinerva(amazonAccountInfo, ad,
                    MinervaBlackbirdMetrics.ReportImpression.getMetricDef()));

            ReportingUtils.reportAdTtlMetrics(ad,
                    com.amazon.kso.blackbird.service.utils.Utils.getSimpleNameFromClassName(baseEvent.getClass().getName()));

            // The guest test always looks at the account manager's current account, not at the
            // request-context account used for the dimensions above.
            if (amazonAccountManager.hasAmazonAccount() && amazonAccountManager.getAmazonAccountInfo().isGuest()) {
                Metrics.getMetrics().recordCounterMetrics(ReportingUtils.getAdReportMetrics(amazonAccountInfo, ad,
                                Blackbird.ReportImpressionNonmember));
                MinervaMetrics.getMetrics().recordCounterMetric(ReportingUtils.getAdReportMetricsMinerva(amazonAccountInfo, ad,
                        MinervaBlackbirdMetrics.ReportImpressionNonmember.getMetricDef()));
            }
            return true;
        }

        return false;
    }

    @Override
    public void processEvent(AdRequestContext adRequestContext, BaseEvent baseEvent, final BlackbirdQueueManager blackbirdQueueManager) {
        // Invalid, off-screen or duplicate events stop here, before any metrics, cache updates or
        // refreshes.
        if (!isValidInput(adRequestContext, baseEvent)) {
            return;
        }

        // Screen magnifier enabled Ads are ineligible for reporting impressions
        if (!BooleanUtils.isNotTrue(baseEvent.getIsScreenMagnifierEnabled())) {
            // BooleanUtils.isNotTrue is true for both null and false, so only an explicit
            // Boolean.TRUE magnifier flag drops the event.
            return;
        }

        // A false result, which happens when an ad has no impression URL, ends processing,
        // including the pixel events below.
        if (!preProcessEvent(adRequestContext, baseEvent, blackbirdQueueManager)) {
            return;
        }

        // Only the event itself depends on this check; the measurable and instrumented pixel steps
        // below run either way.
        if (Utils.shouldReportToDownstreamService(baseEvent, context)) {
            blackbirdQueueManager
                    .executeEvent(new BlackbirdQueueEvent(baseEvent, adRequestContext));
        } else {
            log.debug("reportEvent",
                    "Not reporting through blackbird for event: " + baseEvent.getClass().getSimpleName());
            Blackbird.recordCounterMetrics(Blackbird.EVENT_REPORTING_NOT_THROUGH_BLACKBIRD,
                    baseEvent.getClass().getSimpleName());
        }

        ArcusManager arcusManager = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD);
        // Controlled by a remote Arcus flag. When it is on, a separate MeasurablePixelReportEvent
        // wrapping the same ad and request context is queued alongside the impression.
        if (arcusManager.getBoolean(BlackbirdArcusManagedProperty.MEASURABLE_PIXEL_ENABLED)) {
            // report measurable pixel impression
            blackbirdQueueManager
                    .executeEvent(new BlackbirdQueueEvent(
                            new MeasurablePixelReportEvent(baseEvent.getAd()),
                            adRequestContext)
                    );

            String pfm = ReportingUtils.getPfmFromAdRequestContext(adRequestContext);

            Metrics.getMetrics()
                    .recordCounterMetric(Blackbird.getMetricWithFields(Blackbird.MeasurableImpressionTrigger,
                            pfm, ReportingUtils.getPlacementName(baseEvent)));
            MinervaMetrics.getMetrics()
                    .recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(
                            MinervaBlackbirdMetrics.MeasurableImpressionTrigger.getMetricDef(),
                            new HashMap<MinervaMetricDimensions, Object>() {{
                                put(MinervaMetricDimensions.PLACEMENT_NAME, ReportingUtils.getPlacementName(baseEvent));
                            }},
                            new HashSet<Predefined>() {{
                                add(Predefined.MARKETPLACE_ID);
                                add(Predefined.COUNTRY_OF_RESIDENCE);
                            }}));
        }

        // Any exception from the instrumented-pixel step is caught and turned into a failure
        // counter, so it never escapes processEvent after the main event is already queued.
        try {
            processInstrPixelEvent(adRequestContext, baseEvent, blackbirdQueueManager);
        } catch (Exception ex) {
            String pfm = ReportingUtils.getPfmFromAdRequestContext(adRequestContext);
            Metrics.getMetrics()
                    .recordCounterMetric(Blackbird.getMetricWithFields(Blackbird.InstrPixelEventFailed,
                            pfm, ReportingUtils.getPlacementName(baseEvent)));
            MinervaMetrics.getMetrics()
                    .recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(
                            MinervaBlackbirdMetrics.InstrPixelEventFailed.getMetricDef(),
                            new HashMap<MinervaMetricDimensions, Object>() {{
                                put(MinervaMetricDimensions.PLACEMENT_NAME, ReportingUtils.getPlacementName(baseEvent));
                            }},
                            new HashSet<Predefined>() {{
                                add(Predefined.COUNTRY_OF_RESIDENCE);
                                add(Predefined.MARKETPLACE_ID);
                            }}));
        }
    }

    /**
     * Three gates are checked in order: the remote Arcus flag, a DEFAULT ad role and a non-empty
     * pixel URL from InstrPixelReportingHandler. Only when all three pass is an
     * InstrPixelReportEvent queued with the event's ad and request context. It is public and can
     * be called on its own, but then none of processEvent's validation runs first.
     */
    public void processInstrPixelEvent(AdRequestContext adRequestContext, BaseEvent baseEvent, BlackbirdQueueManager blackbirdQueueManager) {
        // report instrumented pixel impression for eligible ads
        ArcusManager arcusManager = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD);
        if (!arcusManager.getBoolean(BlackbirdArcusManagedProperty.INSTR_PIXEL_ENABLED)) {
            return;
        }

        // do not report instr pixel impression for ads that are not of ad role DEFAULT
        if (!AdRole.DEFAULT.equals(Utils.getAdRole(baseEvent))) {
            return;
        }

        final String instrPixelUrl = InstrPixelReportingHandler.getInstrPixelUrl(baseEvent);
        if (StringUtils.isEmpty(instrPixelUrl)) {
            return;
        }

        blackbirdQueueManager
                .executeEvent(new BlackbirdQueueEvent(
                        new InstrPixelReportEvent(instrPixelUrl, baseEvent.getAd()),
                        adRequestContext)
                );

        // Recorded only after the pixel event has been handed to the queue, and only as a
        // Blackbird counter; no Minerva metric is emitted for a submission.
        String pfm = ReportingUtils.getPfmFromAdRequestContext(adRequestContext);
        Metrics.getMetrics()
                .recordCounterMetric(Blackbird.getMetricWithFields(Blackbird.InstrPixelEventSubmitted,
                        pfm, ReportingUtils.getPlacementName(baseEvent)));
    }
}
