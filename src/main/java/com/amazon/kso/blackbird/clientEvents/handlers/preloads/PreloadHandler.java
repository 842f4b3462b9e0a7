/*
 * Preloads ads in the background. Both processEventImpl overloads log and then call
 * performInBackground; the context overload first converts the request context into account info
 * with an inherited helper. performInBackground builds an AdRefreshTask driven by a
 * PreloadRefreshStrategy over the shared ad cache and queues it at P0 priority. On completion, the
 * latency the task reports is recorded as the PreloadAds timer. All fields are set once in the
 * constructor and shared by every task created.
 */
package com.amazon.kso.blackbird.clientEvents.handlers.preloads;

import android.content.Context;

import com.amazon.kso.blackbird.account.AmazonAccountInfo;
import com.amazon.kso.blackbird.adActivity.AdEventRecorder;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueManager;
import com.amazon.kso.blackbird.cache.AdCacheContext;
import com.amazon.kso.blackbird.http.AdRefreshTask;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.metrics.Metrics;
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;
import com.amazon.kso.blackbird.refresh.PreloadRefreshStrategy;
import com.amazon.kso.blackbird.service.ads.adContexts.AdRequestContext;
import com.amazon.kso.blackbird.weblab.WeblabController;

public class PreloadHandler extends BasePreloadHandler {
    private static final Logger log = new Logger("kso.PreloadHandler");

    private final AdCacheContext mCacheContext;
    private final BlackbirdQueueManager mBlackbirdQueueManager;
    private final Context mContext;
    private final WeblabController mWeblabController;
    private final AdEventRecorder mAdEventRecorder;

    public PreloadHandler(BlackbirdQueueManager blackbirdQueueManager,
                          Context context, AdCacheContext mAdCacheManager,
                          WeblabController mWeblabController,
                          AdEventRecorder adEventRecorder) {
        mBlackbirdQueueManager = blackbirdQueueManager;
        mContext = context;
        mCacheContext = mAdCacheManager;
        this.mWeblabController = mWeblabController;
        this.mAdEventRecorder = adEventRecorder;
    }

    /**
     * Returns as soon as the task is queued; callers get no result, only the metric recorded when
     * the task completes.
     */
    public void performInBackground(AmazonAccountInfo amazonAccountInfo) {
        // Taken before the listener and task are built and handed to the task as its start time;
        // the listener just records whatever latency the task reports.
        final long startTimeInNanos = System.nanoTime();

        AdRefreshTask.IAdRefreshStatusListener refreshStatusListener = new AdRefreshTask.IAdRefreshStatusListener() {
            @Override
            public void onCompleted(long latencyInNanos) {
                Metrics.getMetrics().recordTimerMetric(BlackbirdMetrics.Blackbird.PreloadAds, latencyInNanos);
                MinervaMetrics.getMetrics().recordTimerMetric(MinervaBlackbirdMetrics.PreloadAds.getMetricDef(), latencyInNanos);
            }
        };

        // The same cache context and event recorder go both to the task and to its
        // PreloadRefreshStrategy.
        AdRefreshTask adRefreshTask = new AdRefreshTask(mBlackbirdQueueManager, mContext, mCacheContext, refreshStatusListener,
                new PreloadRefreshStrategy(mCacheContext, mAdEventRecorder), startTimeInNanos, amazonAccountInfo,
                mWeblabController, mAdEventRecorder);
        mBlackbirdQueueManager.executeP0Task(adRefreshTask);
    }

    @Override
    public void processEventImpl(AmazonAccountInfo amazonAccountInfo) {
        log.info("processEventImpl", "Preloading ads");
        log.debug("processEventImpl", "Preloading ads", "AmazonAccountinfo", amazonAccountInfo);
        performInBackground(amazonAccountInfo);
    }

    @Override
    public void processEventImpl(AdRequestContext adRequestContext) {
        log.info("processEventImpl", "Preloading ads");
        log.debug("processEventImpl", "Preloading ads", "AdRequestContext", adRequestContext);
        // Reached through processEvent only when the context is non-null.
        performInBackground(convertAdRequestContextToAmazonAccountInfo(adRequestContext));
    }

}
