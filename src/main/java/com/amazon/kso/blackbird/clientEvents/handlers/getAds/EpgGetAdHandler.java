/*
 * Serves ad requests from the EPG client, reading the cache with the account from
 * AmazonAccountManager instead of the request context. getEpgAdsImpl reads the cache only while
 * the network is connected. For each returned ad it clears the impression cache entry and records
 * a get-ad timestamp, picks variants when Arcus enables them, and queues an EPG refresh on a miss.
 * processEventImpl sends the list to the response handler, or null after an exception, and then
 * emits get-ad metrics under the EPG client id.
 */
package com.amazon.kso.blackbird.clientEvents.handlers.getAds;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.RemoteException;

import com.amazon.kso.blackbird.account.AmazonAccountInfo;
import com.amazon.kso.blackbird.account.AmazonAccountManager;
import com.amazon.kso.blackbird.adActivity.AdEventRecorder;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueManager;
import com.amazon.kso.blackbird.cache.AdCacheContext;
import com.amazon.kso.blackbird.clientEvents.EventIdentifier;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.GetAdMetricsUtil;
import com.amazon.kso.blackbird.metrics.GetAdResult;
import com.amazon.kso.blackbird.refresh.ForceEPGReactiveRefreshStrategy;
import com.amazon.kso.blackbird.service.IBlackbirdResponseHandler;
import com.amazon.kso.blackbird.service.ImpressionEventCache;
import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.amazon.kso.blackbird.service.ads.adContexts.AdRequestContext;
import com.amazon.kso.blackbird.util.AdCreativeVariantUtils;
import com.amazon.kso.blackbird.util.PlacementEvent;
import com.amazon.kso.blackbird.util.Utils;
import com.amazon.kso.blackbird.weblab.WeblabController;

import java.util.List;

public class EpgGetAdHandler extends BaseGetAdHandler {
  private static final Logger log = new Logger("kso." + Utils.getSimpleNameFromClassName(EpgGetAdHandler.class.getName()));

  /**
   * Client id under which this handler's get-ad metrics are emitted.
   */
  public static final String EPG_CLIENT_ID = "EPG";
  private final AmazonAccountManager mAmazonAccountManager;
  private final ImpressionEventCache mImpressionEventCache;

  public EpgGetAdHandler(final AdCacheContext adCacheContext, final AdEventRecorder adEventRecorder, final Context context,
                         final BlackbirdQueueManager aBlackbirdQueueManager, final WeblabController aWeblabController, final AmazonAccountManager aAmazonAccountManager, final ImpressionEventCache aImpressionEventCache) {
    super(adCacheContext, adEventRecorder, context, aBlackbirdQueueManager, aWeblabController);

    mAmazonAccountManager = aAmazonAccountManager;
    mImpressionEventCache = aImpressionEventCache;
  }

  private List<BlackbirdAd> getEpgAdsImpl(String placementName) {
    // Network state and account are read on each call, so changes between requests take effect
    // without rebuilding the handler.
    NetworkInfo.State networkState = Utils.getConnectionStatus(mContext);
    AmazonAccountInfo amazonAccountInfo = mAmazonAccountManager.getAmazonAccountInfo();

    // Stays null when the network is not connected, and no refresh is queued in that case.
    List<BlackbirdAd> ads = null;

    // only make actual ad provider / cache requests if network is CONNECTED
    if (NetworkInfo.State.CONNECTED.equals(networkState)) {

      ads = mAdCacheContext.getAds(placementName, amazonAccountInfo);

      if (ads != null && ads.size() != 0) {
        log.info("processEventImpl", "Num of ads are returned to EPG: " + ads.size());
        for (final BlackbirdAd ad : ads) {
          // Null entries are skipped here but stay in the list that is returned to EPG.
          if (ad != null) {
            log.debug("processEventImpl", "EPG ad is returned", "Ad", ad);
            mImpressionEventCache.remove(ad.getImpressionUrl());
            mAdEventRecorder.recordPlacementEventLatestTimestamp(new PlacementEvent(ad.getPlacementName(), EventIdentifier.AD_GET_AD_EVENT.toString()));
          }
        }
        boolean isAdverbEnabledInArcus = Utils.isMultiCreativeVariantsEnabledInArcus();
        log.debug("processEventImpl", "Adverb is enabled in Arcus? : " + isAdverbEnabledInArcus);
        if (isAdverbEnabledInArcus) {
          AdCreativeVariantUtils.pickCreativeVariantForAds(ads);
        }
      } else {
        log.info("processEventImpl", "No EPG ads found. Perform a force refresh for EPG ads");
        // Unlike the App Store handler, this strategy is built from the cache context rather than
        // the placement name. The miss itself, null or empty, is still returned.
        forceAdRefresh(new ForceEPGReactiveRefreshStrategy(mAdCacheContext), placementName);
      }

    } else {
      log.info("processEventImpl", "Network not connected. Not returning any EPG ads");
    }
    return ads;
  }
  
  @Override
  public void processEventImpl(AdRequestContext adRequestContext, String placementName, IBlackbirdResponseHandler responseHandler) throws RemoteException {
    // Stays null on success. If the first updateAds throws, ads still holds the fetched list, so
    // the metrics see both that list and INTERNAL_ERROR.
    GetAdResult result = null;
    long startTime = System.nanoTime();

    List<BlackbirdAd> ads = null;
    try {
      ads = getEpgAdsImpl(placementName);
      responseHandler.updateAds(placementName, ads);
    } catch (Exception e) {
      log.error("processEventImpl", "Got internal exception processing getEpgAds with placementName ".concat(String.valueOf(placementName)), e);
      result = GetAdResult.INTERNAL_ERROR;
      // Tells the client about the failure with a null list. If this call throws as well, the
      // exception propagates and no metrics are emitted.
      responseHandler.updateAds(placementName, null);
    }

    // Account info is read again here, after the lookup, only to supply the pfm.
    GetAdMetricsUtil.emitGetAdMetrics(placementName, EPG_CLIENT_ID, startTime, ads,
                                      result, mAmazonAccountManager.getAmazonAccountInfo().getPfm());
  }
}
