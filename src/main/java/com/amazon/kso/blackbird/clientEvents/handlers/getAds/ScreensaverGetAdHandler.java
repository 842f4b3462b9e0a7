/*
 * Serves screensaver ad requests in three steps. First it checks the placement against a
 * configured set of valid placements, then it checks that account info is available; if either
 * check fails, the response handler gets an empty list and a counter is recorded. Otherwise it
 * builds a single-request AdRequestData for the placement with role MAIN and queues a
 * RealtimeAdRefreshTask at P0 priority. That task's callback passes the returned ads to the
 * caller's response handler and records return and latency metrics. Every step records to both
 * Metrics and MinervaMetrics.
 */
package com.amazon.kso.blackbird.clientEvents.handlers.getAds;

import android.content.Context;
import android.os.RemoteException;

import com.amazon.kso.blackbird.account.AmazonAccountInfo;
import com.amazon.kso.blackbird.account.AmazonAccountManager;
import com.amazon.kso.blackbird.adActivity.AdEventRecorder;
import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueManager;
import com.amazon.kso.blackbird.cache.AdCacheContext;
import com.amazon.kso.blackbird.http.RealtimeAdRefreshTask;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.metrics.Metrics;
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetricDimensions;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;
import com.amazon.kso.blackbird.service.AdRequestData;
import com.amazon.kso.blackbird.service.IBlackbirdResponseHandler;
import com.amazon.kso.blackbird.service.ads.AdRole;
import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.amazon.kso.blackbird.service.ads.adContexts.AdRequestContext;
import com.amazon.kso.blackbird.service.ads.adContexts.ScreensaverAdRequestContext;
import com.amazon.kso.blackbird.weblab.WeblabController;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ScreensaverGetAdHandler extends BaseGetAdHandler {
    private static final Logger LOGGER = new Logger("kso.ScreensaverGetAdHandler");

    /**
     * Fetched once in the constructor for the BLACKBIRD type and used on every call to look up the
     * valid placement set.
     */
    private final ArcusManager arcusManagerInstance;
    /**
     * Replaced on every request that passes both checks; the refresh callback reads this field,
     * not a local copy, for its debug log.
     */
    private AdRequestData adRequestData;
    private AmazonAccountManager amazonAccountManager;

    public ScreensaverGetAdHandler(AdCacheContext adCacheContext,
                                   AdEventRecorder adEventRecorder,
                                   Context context,
                                   BlackbirdQueueManager blackbirdQueueManager,
                                   WeblabController weblabController,
                                   AmazonAccountManager amazonAccountManager) {
        super(adCacheContext, adEventRecorder, context, blackbirdQueueManager, weblabController);
        this.amazonAccountManager = amazonAccountManager;
        this.arcusManagerInstance = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD);
    }

    @Override
    public void processEventImpl(AdRequestContext adRequestContext,
                                    String placementName, final IBlackbirdResponseHandler blackbirdResponseHandler) throws RemoteException {
        // invalid placement name
        Set<String> validPlacements = arcusManagerInstance.getSet(BlackbirdArcusManagedProperty.SCREENSAVER_VALID_PLACEMENTS);
        // A rejected placement still gets a reply: the response handler is called with an empty
        // list, and no task is queued.
        if (!validPlacements.contains(placementName)) {
            LOGGER.error("Invalid screensaver placement: ", placementName);
            Metrics.getMetrics().recordCounterMetric(BlackbirdMetrics.Blackbird.SCREENSAVER_INVALID_PLACEMENT);
            MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.SCREENSAVER_INVALID_PLACEMENT.getMetricDef());
            blackbirdResponseHandler.updateAds(placementName, new ArrayList<>());
            return;
        }

        // This cast requires a ScreensaverAdRequestContext; any other subtype throws
        // ClassCastException here, after the placement check and before any count metric is
        // recorded.
        ScreensaverAdRequestContext screensaverAdRequestContext = (ScreensaverAdRequestContext) adRequestContext;
        // The count carries the placement name as a field, so each valid placement has its own
        // counter; rejected placements never reach this line.
        Metrics.getMetrics().recordCounterMetric(BlackbirdMetrics.Blackbird.getMetricWithFields(BlackbirdMetrics.Blackbird.SCREENSAVER_GET_AD_COUNT, placementName));
        MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(MinervaBlackbirdMetrics.SCREENSAVER_GET_AD_COUNT.getMetricDef(),
                new HashMap<MinervaMetricDimensions, Object>() {{
                    put(MinervaMetricDimensions.PLACEMENT_NAME, placementName);
                }}));
        // A null account info ends the call the same way as an invalid placement, with an empty
        // reply and no queued task.
        final AmazonAccountInfo amazonAccountInfo = amazonAccountManager.getAmazonAccountInfo();
        if (amazonAccountInfo == null) {
            LOGGER.error("account info is null for placement: ", placementName);
            Metrics.getMetrics().recordCounterMetric(BlackbirdMetrics.Blackbird.SCREENSAVER_NULL_ACCOUNT_INFO);
            MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.SCREENSAVER_NULL_ACCOUNT_INFO.getMetricDef());
            blackbirdResponseHandler.updateAds(placementName, new ArrayList<>());
            return;
        }

        AdRequestData.AdRequest adRequest = new AdRequestData.AdRequest(AdRole.MAIN.toString(), placementName);
        // The request set holds exactly one element, the MAIN role for this placement.
        adRequestData = new AdRequestData(Sets.newHashSet(new AdRequestData.AdRequest[]{adRequest}));

        RealtimeAdRefreshTask.IRealTimeAdRefreshHandler refreshHandler = new RealtimeAdRefreshTask.IRealTimeAdRefreshHandler() {
            @Override
            public void updateAds(long latency, List<BlackbirdAd> blackbirdAds) {

                try {
                    // Ads are forwarded before any metric is recorded, even when the list is null
                    // or empty. A RemoteException thrown by the handler skips the valid-ad counter
                    // and latency timers; it is counted and logged but not rethrown.
                    blackbirdResponseHandler.updateAds(placementName, blackbirdAds);
                    // Only a non-null, non-empty list counts as a valid ad returned; otherwise
                    // just a debug line with the request is logged.
                    if(blackbirdAds != null && !blackbirdAds.isEmpty()) {
                        Metrics.getMetrics().recordCounterMetric(BlackbirdMetrics.Blackbird
                                .getMetricWithFields(BlackbirdMetrics.Blackbird.SCREENSAVER_VALID_AD_RETURNED, placementName));
                        MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(MinervaBlackbirdMetrics.SCREENSAVER_VALID_AD_RETURNED.getMetricDef(),
                                new HashMap<MinervaMetricDimensions, Object>() {{
                                    put(MinervaMetricDimensions.PLACEMENT_NAME, placementName);
                                }}));
                    } else {
                        LOGGER.debug("No screensaver ad returned: ", adRequestData.toString());
                    }
                    // Latency is recorded for empty and non-empty results alike, but not when
                    // forwarding threw.
                    Metrics.getMetrics().recordTimerMetric(BlackbirdMetrics.Blackbird.SCREENSAVER_GET_AD_LATENCY, latency);
                    MinervaMetrics.getMetrics().recordTimerMetric(MinervaBlackbirdMetrics.SCREENSAVER_GET_AD_LATENCY.getMetricDef(), latency);
                } catch (RemoteException e) {
                    Metrics.getMetrics().recordCounterMetric(BlackbirdMetrics.Blackbird.SCREENSAVER_REMOTE_EXCEPTION);
                    MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.SCREENSAVER_REMOTE_EXCEPTION.getMetricDef());
                    LOGGER.error("Remote exception while getting screensaver ads", e.toString());
                }
            }
        };
        // The session id from the screensaver context is passed to the task as its event-type
        // argument.
        String eventType = screensaverAdRequestContext.getSessionId();
        // The start time is read with System.nanoTime() just before the task is created and passed
        // into it.
        RealtimeAdRefreshTask realtimeAdRefreshTask = new RealtimeAdRefreshTask(mBlackbirdQueueManager,
                amazonAccountInfo, mContext, adRequestData,
                refreshHandler, System.nanoTime(), eventType);
        // The method returns once the task is queued; ads reach the caller only through
        // refreshHandler.
        mBlackbirdQueueManager.executeP0Task(realtimeAdRefreshTask);
    }
}
