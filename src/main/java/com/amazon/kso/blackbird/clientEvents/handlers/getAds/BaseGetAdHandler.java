/*
 * Common base for get-ad handlers: it holds the cache, event recorder, context, queue manager and
 * weblab collaborators, validates requests, and queues forced cache refreshes. processEvent drops
 * requests whose context or response handler is null and passes all others to the subclass
 * processEventImpl. forceAdRefresh skips devices whose Fire OS version is in an Arcus-managed set.
 * For all other devices it queues an AdRefreshTask on the P0 queue, which reports its latency to
 * Minerva under the strategy name. The setters replace collaborators after construction, and later
 * calls use whatever instance is set at that time.
 */
package com.amazon.kso.blackbird.clientEvents.handlers.getAds;

import android.content.Context;
import android.os.RemoteException;

import com.amazon.kso.blackbird.adActivity.AdEventRecorder;
import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueManager;
import com.amazon.kso.blackbird.cache.AdCacheContext;
import com.amazon.kso.blackbird.clientEvents.EventIdentifier;
import com.amazon.kso.blackbird.clientEvents.handlers.BaseHandler;
import com.amazon.kso.blackbird.http.AdRefreshTask;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetricDimensions;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;
import com.amazon.kso.blackbird.service.IBlackbirdResponseHandler;
import com.amazon.kso.blackbird.service.ads.adContexts.AdRequestContext;
import com.amazon.kso.blackbird.util.PlacementEvent;
import com.amazon.kso.blackbird.util.Utils;
import com.amazon.kso.blackbird.weblab.WeblabController;

import java.util.HashMap;
import java.util.Set;

public abstract class BaseGetAdHandler extends BaseHandler {
  
  private static final Logger log = new Logger("kso." + Utils.getSimpleNameFromClassName(BaseGetAdHandler.class.getName()));

  protected AdCacheContext mAdCacheContext;
  protected AdEventRecorder mAdEventRecorder;
  protected Context mContext;
  protected BlackbirdQueueManager mBlackbirdQueueManager;
  protected WeblabController mWeblabController;

  public BaseGetAdHandler(final AdCacheContext adCacheContext, final AdEventRecorder adEventRecorder, final Context context, final BlackbirdQueueManager aBlackbirdQueueManager, final WeblabController aWeblabController) {
    this.mAdCacheContext = adCacheContext;
    this.mAdEventRecorder = adEventRecorder;
    this.mContext = context;
    this.mBlackbirdQueueManager = aBlackbirdQueueManager;
    this.mWeblabController = aWeblabController;
  }

  /**
   * Exact string membership of the current Fire OS version in the Arcus set, so a version missing
   * from the set is never excluded.
   */
  private boolean shouldDeviceBeExcludedFromForcedRefresh() {
    final Set<String> disallowedFosVersions = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getSet(BlackbirdArcusManagedProperty.FORCE_REFRESH_RESTRICTED_FOS_VERSIONS);
    String fireOSVersion = Utils.getFireOSVersion().getVersion();
    return disallowedFosVersions.contains(fireOSVersion);
  }
  
  public void forceAdRefresh(final AdRefreshTask.IAdRefreshStrategy adRefreshStrategy, String placementName){
    // We might exclude a certain device from Force Refresh on Arcus, check
    if (!shouldDeviceBeExcludedFromForcedRefresh()){
      // queue a high priority ad refresh task for the given strategy
      AdRefreshTask.IAdRefreshStatusListener adRefreshStatusListener = new AdRefreshTask.IAdRefreshStatusListener() {
        @Override
        public void onCompleted(final long refreshTime) {
          log.debug("forceReactiveRefresh.onCompleted", "Completed : " + adRefreshStrategy.getSimplerName());
          MinervaMetrics.getMetrics().recordTimerMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(MinervaBlackbirdMetrics.RefreshStrategyLatency.getMetricDef(),
                                                                                                         new HashMap<MinervaMetricDimensions, Object>() {{
                                                                                                           put(MinervaMetricDimensions.STRATEGY, adRefreshStrategy.getSimplerName());
                                                                                                         }}),
                                                        refreshTime);
        }
      };

      // The task gets its own nanoTime start, separate from the callers' request start time, and
      // the collaborators the handler holds at this moment.
      AdRefreshTask adRefreshTask = new AdRefreshTask(mBlackbirdQueueManager, mContext, mAdCacheContext, adRefreshStatusListener,
                                                      adRefreshStrategy, System.nanoTime(), mWeblabController, mAdEventRecorder);
      mBlackbirdQueueManager.executeP0Task(adRefreshTask);
      // The get-ad timestamp is recorded again only when a refresh was queued. The App Store
      // handler has already recorded one at the start of the request.
      mAdEventRecorder.recordPlacementEventLatestTimestamp(new PlacementEvent(placementName, EventIdentifier.AD_GET_AD_EVENT.toString()));
    }
  }
  
  protected boolean isValidInput(AdRequestContext aRequestContext, String aPlacementName, IBlackbirdResponseHandler aResponseHandler) {
      // The placement name is not checked here, so null or empty names still reach
      // processEventImpl and each subclass handles them.
      return !(aRequestContext == null || aResponseHandler == null);
  }
  
  public void processEvent(AdRequestContext aRequestContext, String aPlacementName, IBlackbirdResponseHandler aResponseHandler) throws RemoteException {
      // Invalid input returns without a word, so the response handler gets no updateAds call at
      // all.
      if (isValidInput(aRequestContext, aPlacementName, aResponseHandler)) {
          processEventImpl(aRequestContext, aPlacementName, aResponseHandler);
      }
  }
  
  public abstract void processEventImpl(AdRequestContext aRequestContext, String aPlacementName, IBlackbirdResponseHandler aResponseHandler) throws RemoteException;

  /**
   * Replaces the cache used by later lookups and forced refreshes.
   */
  public void setMAdCacheContext(AdCacheContext mAdCacheContext) {
    this.mAdCacheContext = mAdCacheContext;
  }

  public void setMAdEventRecorder(AdEventRecorder mAdEventRecorder) {
    this.mAdEventRecorder = mAdEventRecorder;
  }

  public void setMBlackbirdQueueManager(BlackbirdQueueManager mBlackbirdQueueManager) {
    this.mBlackbirdQueueManager = mBlackbirdQueueManager;
  }

  public void setMContext(Context mContext) {
    this.mContext = mContext;
  }

  public void setMWeblabController(WeblabController mWeblabController) {
    this.mWeblabController = mWeblabController;
  }
}
