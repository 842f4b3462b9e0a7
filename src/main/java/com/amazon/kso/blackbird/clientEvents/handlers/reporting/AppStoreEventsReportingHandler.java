/*
 * Reports app store client events and, for regular impressions, triggers a reactive ad refresh.
 * preProcessEvent counts every event, then, for events that carry an ad, adds ad-specific counters
 * and checks whether the event name is exactly "impression_Regular". If it is, and the ad is not a
 * TileAd or is a tile at position 0, it queues an AdRefreshTask with a ReactiveRefreshStrategy
 * built around that ad at P0 priority. The refresh's completion only records latency under the
 * "Reactive" strategy. The JS report task generator and context go to the GenericReportingHandler
 * superclass.
 */
package com.amazon.kso.blackbird.clientEvents.handlers.reporting;

import android.content.Context;

import com.amazon.kso.blackbird.adActivity.AdEventRecorder;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueManager;
import com.amazon.kso.blackbird.cache.AdCacheContext;
import com.amazon.kso.blackbird.http.AdRefreshTask;
import com.amazon.kso.blackbird.jsEventsTracking.JSReportTaskGenerator;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.metrics.Metrics;
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetricDimensions;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;
import com.amazon.kso.blackbird.refresh.ReactiveRefreshStrategy;
import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.amazon.kso.blackbird.service.ads.TileAd;
import com.amazon.kso.blackbird.service.ads.adContexts.AdRequestContext;
import com.amazon.kso.blackbird.service.events.BaseEvent;
import com.amazon.kso.blackbird.service.events.GenericReportEvent;
import com.amazon.kso.blackbird.service.utils.Utils;
import com.amazon.kso.blackbird.weblab.WeblabController;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

public class AppStoreEventsReportingHandler extends GenericReportingHandler {
    private final static Logger log = new Logger("kso.AppStoreEventsReportingHandler");
    /**
     * Matched with StringUtils.equals, so the comparison is case-sensitive and a null event name
     * never matches.
     */
    private static final String IMPRESSION_EVENT_NAME = "impression_Regular";

    private final AdCacheContext mCacheContext;
    private final AdEventRecorder mAdEventRecorder;
    private final WeblabController mWeblabController;
    private final Context mContext;

    public AppStoreEventsReportingHandler(Context context,
                                          JSReportTaskGenerator jsReportTaskGenerator,
                                          AdCacheContext adCacheContext,
                                          AdEventRecorder adEventRecorder,
                                          WeblabController weblabController) {
        super(jsReportTaskGenerator, context);
        mContext = context;
        mCacheContext = adCacheContext;
        mAdEventRecorder = adEventRecorder;
        mWeblabController = weblabController;
    }

    /**
     * This function enables Reactive Ad Refresh Strategy
     *
     * @param: BlackbirdAd a BlackbirdAd object
     * @param: BlackbirdQueueManager a BlackbirdQueueManager object
     */
    private void handleReactiveAdRefreshAction(final BlackbirdAd blackbirdAd,
                                               BlackbirdQueueManager blackbirdQueueManager) {
        // The listener only logs and records the latency tagged "Reactive" in both metric systems;
        // nothing is reported back to preProcessEvent.
        AdRefreshTask.IAdRefreshStatusListener refreshStatusListener = new AdRefreshTask.IAdRefreshStatusListener() {

            @Override
            public void onCompleted(long latencyInNanos) {
                log.debug("handleReactiveAdRefreshAction.onCompleted", "Completed : PeriodicAdSync");
                Metrics.getMetrics().recordTimerMetrics(BlackbirdMetrics.Blackbird.getMetricsWithFields(BlackbirdMetrics.Blackbird.RefreshStrategyLatency, "Reactive"), latencyInNanos);
                MinervaMetrics.getMetrics().recordTimerMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(MinervaBlackbirdMetrics.RefreshStrategyLatency.getMetricDef(),
                        new HashMap<MinervaMetricDimensions, Object>() {{
                            put(MinervaMetricDimensions.STRATEGY, "Reactive");
                        }}), latencyInNanos);

            }
        };
        // Read after the listener is built and just before the task is created, then passed to the
        // task as its start time.
        final long startTimeInNanos = System.nanoTime();
        // Unlike the preload task, no account info is passed here; the strategy receives the ad
        // whose impression triggered the refresh.
        AdRefreshTask adRefreshTask = new AdRefreshTask(blackbirdQueueManager, mContext, mCacheContext, refreshStatusListener,
                new ReactiveRefreshStrategy(mCacheContext, blackbirdAd, mAdEventRecorder), startTimeInNanos,
                mWeblabController, mAdEventRecorder);
        // Queued without waiting, so preProcessEvent returns before the refresh runs.
        blackbirdQueueManager.executeP0Task(adRefreshTask);
    }

    @Override
    protected boolean preProcessEvent(AdRequestContext requestContext,
                                      BaseEvent baseEvent, BlackbirdQueueManager blackbirdQueueManager) {

        // Every event is counted once, with two fields derived from the class names of the request
        // context and the event.
        BlackbirdMetrics.Blackbird.recordCounterMetrics(BlackbirdMetrics.Blackbird.ReportEvent,
                new String[]{Utils.getSimpleNameFromClassName(requestContext.getClass().getName()),
                        Utils.getSimpleNameFromClassName(baseEvent.getClass().getName())});
        // Placement, role and event name are fixed to "EMPTY" in this count; only the base event
        // dimension varies.
        MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(MinervaBlackbirdMetrics.ReportEvent.getMetricDef(),
                new HashMap<MinervaMetricDimensions, Object>() {{
                    put(MinervaMetricDimensions.BASE_EVENT, Utils.getSimpleNameFromClassName(baseEvent.getClass().getName()));
                    put(MinervaMetricDimensions.PLACEMENT_NAME, "EMPTY");
                    put(MinervaMetricDimensions.AD_ROLE, "EMPTY");
                    put(MinervaMetricDimensions.EVENT_NAME, "EMPTY");
                }}));
        // Events without an ad stop after the generic counters and never trigger a refresh.
        BlackbirdAd blackbirdAd = baseEvent.getAd();

        if (blackbirdAd != null) {
            // A second count is keyed by the suffix ReportingUtils derives from the event.
            Metrics.getMetrics().recordCounterMetric(BlackbirdMetrics.Blackbird.getMetricWithFields(BlackbirdMetrics.Blackbird.ReportEvent, ReportingUtils.getEventPmetSuffix(baseEvent)));
            MinervaMetrics.getMetrics().recordCounterMetric(ReportingUtils.getMetricWithEventPmet(MinervaBlackbirdMetrics.ReportEvent.getMetricDef(), baseEvent));
            // This cast requires every event carrying an ad to be a GenericReportEvent; any other
            // event type with an ad throws ClassCastException here.
            final String eventName = ((GenericReportEvent) baseEvent).getEventName();
            if (StringUtils.equals(eventName, IMPRESSION_EVENT_NAME)) {
                // handle the reaction to the Regular Impression event only if that is the first Tile on the screen.
                boolean shouldHandleReactiveAdRefreshAction = true;
                // Ads that are not tiles always refresh on a regular impression; a tile at
                // position 2, for example, is skipped, while one at position 0 refreshes.
                if (blackbirdAd instanceof TileAd) {
                    TileAd tileAd = (TileAd) blackbirdAd;
                    if (tileAd.getTilePosition() != 0) {
                        shouldHandleReactiveAdRefreshAction = false;
                    }
                }
                if (shouldHandleReactiveAdRefreshAction) {
                    handleReactiveAdRefreshAction(blackbirdAd, blackbirdQueueManager);
                }

            }
            // Logged for every event that carries an ad, whether or not a refresh was queued.
            log.debug("ReactiveAdRefreshAction for Appstore client context and generic report event completed", "Completed : PeriodicAdSync");
        }
        // Returns true in every case, including events without an ad.
        return true;
    }

}
