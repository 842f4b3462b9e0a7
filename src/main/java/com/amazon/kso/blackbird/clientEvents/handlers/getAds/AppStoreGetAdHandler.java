/*
 * Serves App Store ad requests from the ad cache and counts what was sent. processEventImpl
 * records the request time and resolves account info from the context. It skips the cache when the
 * screen is off or the placement name is empty, and otherwise reads the placement or its
 * Arcus-mapped Pirouette placement. A null or empty result queues a forced refresh, and creative
 * variants are picked when Arcus enables them. The response handler then receives the list, and
 * metrics count null results by screen state and returned ads by role and placement.
 */
package com.amazon.kso.blackbird.clientEvents.handlers.getAds;

import android.content.Context;
import android.os.RemoteException;

import com.amazon.kso.blackbird.account.AmazonAccountInfo;
import com.amazon.kso.blackbird.adActivity.AdEventRecorder;
import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueManager;
import com.amazon.kso.blackbird.cache.AdCacheContext;
import com.amazon.kso.blackbird.clientEvents.EventIdentifier;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.metrics.MetricDef;
import com.amazon.kso.blackbird.metrics.Metrics;
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetricDimensions;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;
import com.amazon.kso.blackbird.refresh.ForcedRefreshStrategy;
import com.amazon.kso.blackbird.service.IBlackbirdResponseHandler;
import com.amazon.kso.blackbird.service.ads.AdRole;
import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.amazon.kso.blackbird.service.ads.TileAd;
import com.amazon.kso.blackbird.service.ads.adContexts.AdRequestContext;
import com.amazon.kso.blackbird.service.ads.adContexts.AppStoreAdRequestContext;
import com.amazon.kso.blackbird.util.AdCreativeVariantUtils;
import com.amazon.kso.blackbird.util.AmazonMarketplace;
import com.amazon.kso.blackbird.util.PlacementEvent;
import com.amazon.kso.blackbird.util.Utils;
import com.amazon.kso.blackbird.weblab.WeblabController;
import com.amazon.minerva.client.api.Predefined;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class AppStoreGetAdHandler extends BaseGetAdHandler {
  
  private static final Logger log = new Logger("kso.AppStoreGetAdHandler");
  
  public AppStoreGetAdHandler(final AdCacheContext aAdCacheContext, final AdEventRecorder aAdEventRecorder, final Context aContext
    , final BlackbirdQueueManager aBlackbirdQueueManager, final WeblabController aWeblabController) {
    super(aAdCacheContext, aAdEventRecorder, aContext, aBlackbirdQueueManager, aWeblabController);
  }
  
  /**
   * Reads the value for the placement from the Arcus Pirouette placement map, casts it to String
   * and returns it as is, with no fallback to aPlacement.
   */
  private String getPirouettePlacement (final String aPlacement) {
    String pirouettePlacement = (String) ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getMap(BlackbirdArcusManagedProperty.PIROUETTE_PLACEMENT_MAP).get(aPlacement);
    log.info("getPirouettePlacement", aPlacement + " is mapped to: " + pirouettePlacement);
    return pirouettePlacement;
  }

  /**
   * Package-private rather than private, so other code in this package, such as a subclass, can
   * replace the screen check.
   */
  String getCurrentScreenState () {
    return Utils.getDeviceScreenState(mContext);
  }

  @Override
  public void processEventImpl(AdRequestContext adRequestContext, String placementName, IBlackbirdResponseHandler responseHandler) throws RemoteException {
    // The cast assumes processEvent received an App Store context, and any other context type
    // throws ClassCastException here.
    AppStoreAdRequestContext appStoreAdRequestContext = (AppStoreAdRequestContext) adRequestContext;
    
    // This runs before any checks, so requests made with the screen off or with an empty placement
    // also update the placement's latest get-ad timestamp.
    mAdEventRecorder.recordPlacementEventLatestTimestamp(new PlacementEvent(placementName, EventIdentifier.AD_GET_AD_EVENT.toString()));
    // Nanosecond start for the GetAdTime timer, which is recorded further down only when ads is
    // non-null.
    long startTime = System.nanoTime();
    List<BlackbirdAd> ads = null;
    AmazonAccountInfo accountInfo = null;
    log.info("processEventImpl", "Received a GetAd request", "Placement", placementName);
    log.debug("processEventImpl", "Received an GetAd request", "Placement", placementName, "AdRequestContext", appStoreAdRequestContext);
    
    accountInfo = convertAdRequestContextToAmazonAccountInfo(appStoreAdRequestContext);
    String screenState = getCurrentScreenState();
    // With the screen off nothing is read, ads stays null, and the null-result branch below counts
    // the request as received with the screen off.
    if (screenState.equals("SCREEN_OFF")) {
      log.info("processEventImpl","The request is sent when screen is off.");
    }
    else if (StringUtils.isEmpty(placementName)) {
      log.error("processEventImpl", "Placement Name should never be null or empty");
      for (MetricDef metricDef : BlackbirdMetrics.Blackbird.getMetricsWithFields(BlackbirdMetrics.Blackbird.GetAdReceivedNullOrEmptyPlacementName, AmazonMarketplace.getNameForPFM(accountInfo.getPfm()))) {
        Metrics.getMetrics().recordCounterMetric(metricDef);
      }
      // Minerva copy of the same counter, with marketplace and country-of-residence predefined
      // dimensions instead of a placement.
      MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(MinervaBlackbirdMetrics.GetAdReceivedNullOrEmptyPlacementName.getMetricDef(),
                                                                                                       new HashSet<Predefined>() {{
                                                                                                         add(Predefined.MARKETPLACE_ID);
                                                                                                         add(Predefined.COUNTRY_OF_RESIDENCE);
                                                                                                       }}));
    } else {
      try {
        // With Pirouette enabled, the cache is read under the mapped name, but the forced refresh
        // and all metrics below still use the original placementName.
        if (Utils.isPirouetteEnabled(mContext, placementName)) {
          String mappedPlacement = getPirouettePlacement(placementName);
          ads = mAdCacheContext.getAds(mappedPlacement, accountInfo);
        } else {
          ads = mAdCacheContext.getAds(placementName, accountInfo);
        }

        // On a miss, whether null or empty, a refresh is queued for the original placement. This
        // request is not retried afterwards, so it still returns the miss.
        if (ads == null || ads.size() == 0) {
          forceAdRefresh(new ForcedRefreshStrategy(placementName), placementName);
        }
        log.info("processEventImpl", "Adverb is enabled in Arcus? : " + Utils.isMultiCreativeVariantsEnabledInArcus());
        // Runs on the same list that is later sent to the response handler, and is skipped when
        // the list is null.
        if (Utils.isMultiCreativeVariantsEnabledInArcus() && ads != null) {
          AdCreativeVariantUtils.pickCreativeVariantForAds(ads);
        }
      } catch (Exception ex) {
        log.error("processEventImpl", "Exception occurs when retrieving ad", ex);
      }
    }
    
    // Reached after each branch above, so a screen-off or empty-placement request gets a null list
    // rather than no reply.
    responseHandler.updateAds(placementName, ads);
    
    // Only null is handled here. An empty list falls through, logs zero ads, records the timer and
    // loops over nothing.
    if (ads == null) {
      // Any state other than SCREEN_ON, not only SCREEN_OFF, falls to the screen-off counter. An
      // empty placement name with the screen on is counted here as a cache null.
      if (screenState.equals("SCREEN_ON")) {
        BlackbirdMetrics.Blackbird.recordCounterMetrics(BlackbirdMetrics.Blackbird.CACHE_RETURNED_NULL_WHEN_SCREEN_IS_ON, placementName);
        MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(MinervaBlackbirdMetrics.CACHE_RETURNED_NULL_WHEN_SCREEN_IS_ON.getMetricDef(),
                                                                                                            new HashMap<MinervaMetricDimensions, Object>() {{
                                                                                                              put(MinervaMetricDimensions.PLACEMENT_NAME, placementName);
                                                                                                            }}));
      } else {
        BlackbirdMetrics.Blackbird.recordCounterMetrics(BlackbirdMetrics.Blackbird.GET_AD_REQUEST_RECEIVED_WHEN_SCREEN_IS_OFF, placementName);
        MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(MinervaBlackbirdMetrics.GET_AD_REQUEST_RECEIVED_WHEN_SCREEN_IS_OFF.getMetricDef(),
                                                                                                        new HashMap<MinervaMetricDimensions, Object>() {{
                                                                                                          put(MinervaMetricDimensions.PLACEMENT_NAME, placementName);
                                                                                                        }}));
      }
      log.info("processEventImpl", "No ad is returned", "Placement", placementName);
      return;
    }
    
    log.info("processEventImpl", "Number of ads returned: " + ads.size(), "Placement", placementName);
    // Measured from startTime, and only for requests that returned a list.
    Metrics.getMetrics().recordTimerMetric(BlackbirdMetrics.Blackbird.GetAdTime, startTime);
    
    for (final BlackbirdAd ad : ads) {
      log.debug("processEventImpl", "Ad is returned from cache", "Ad", ad);
      String placement = ad.getPlacementName();
      AdRole adRole;
      // For a tile ad, the role comes from its default flag and the tile position is appended to
      // the placement. For example, placement home at position 2 becomes home_2. Other ads report
      // their own role.
      if (ad instanceof TileAd) {
        TileAd tileAd = (TileAd)ad;
        adRole = tileAd.isDefaultAd() ? AdRole.DEFAULT : AdRole.MAIN;
        placement += ("_" + tileAd.getTilePosition());
      } else {
        adRole = ad.getAdRole();
      }
      List<MetricDef> metricDefs = BlackbirdMetrics.Blackbird.getMetricsWithFields(BlackbirdMetrics.Blackbird.AdSentToAppStore, adRole.toString(), 
                                                                                   placement);
      // Effectively final copy, so the anonymous HashMap initializer can read the role.
      final AdRole finalAdRole = adRole;
      // The Minerva dimension uses the request placementName, not the per-ad placement with the
      // tile suffix that the legacy counters use.
      MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(MinervaBlackbirdMetrics.AdSentToAppStore.getMetricDef(),
                                                                                                       new HashMap<MinervaMetricDimensions, Object>() {{
                                                                                                         put(MinervaMetricDimensions.PLACEMENT_NAME, placementName);
                                                                                                         put(MinervaMetricDimensions.AD_ROLE, finalAdRole.toString());
                                                                                                       }}));
      for (MetricDef metricDef : metricDefs) {
        Metrics.getMetrics().recordCounterMetric(metricDef);
      }
    }
  }
}
