/*
 * Handles a launcher request for ads on one placement and returns the ad list through a callback.
 * The handler records the request time, then counts it in two metric systems, broken down by
 * marketplace, placement and screen state. The current screen state and the placement then pick
 * one path: skip the lookup, suppress it, or read ads from the inherited ad cache, refreshing it
 * when the cache is empty. The result, null or a list, goes to the response handler. Each returned
 * ad then updates role metrics, the shared static role map and the first-slot feature rotator
 * flag.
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
import com.amazon.kso.blackbird.service.ads.adContexts.LauncherAdRequestContext;
import com.amazon.kso.blackbird.util.AdCreativeVariantUtils;
import com.amazon.kso.blackbird.util.AdPlacementNames;
import com.amazon.kso.blackbird.util.AmazonMarketplace;
import com.amazon.kso.blackbird.util.FeatureRotatorFirstSlotAdFlag;
import com.amazon.kso.blackbird.util.PlacementEvent;
import com.amazon.kso.blackbird.util.Utils;
import com.amazon.kso.blackbird.weblab.WeblabController;
import com.amazon.minerva.client.api.Predefined;
import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Depends on state inherited from BaseGetAdHandler (mContext, mAdCacheContext, mAdEventRecorder)
 * and on its forceAdRefresh and convertAdRequestContextToAmazonAccountInfo methods.
 */
public class LauncherGetAdHandler extends BaseGetAdHandler {
    private static final Logger log = new Logger("kso.LauncherGetAdHandler");

    /**
     * Static, so one map is shared by every instance. processEventImpl stores the role of each ad
     * it sends under that ad's placement key, so a later ad with the same key replaces the earlier
     * entry.
     */
    private static Map<String, AdRole> mMap = new HashMap<String, AdRole>();

    public LauncherGetAdHandler(AdCacheContext adCacheContext, AdEventRecorder adEventRecorder,
                                Context context, BlackbirdQueueManager blackbirdQueueManager, WeblabController weblabController) {
        super(adCacheContext, adEventRecorder, context, blackbirdQueueManager, weblabController);
    }

    /**
     * Looks up the placement in the Arcus-managed Pirouette map; when the map has no entry,
     * Map.get yields null and that null is what the cache lookup receives.
     */
    private String getPirouettePlacement(String placementName) {
        String pirouettePlacement =
                (String) ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getMap(
                        BlackbirdArcusManagedProperty.PIROUETTE_PLACEMENT_MAP)
                        .get(placementName);
        log.info("getPirouettePlacement", placementName + " is mapped to: " + pirouettePlacement);
        return pirouettePlacement;
    }

    /**
     * processEventImpl compares the returned string against "SCREEN_OFF", "SCREEN_SAVER" and
     * "SCREEN_ON" to choose its path and its metrics.
     */
    String getCurrentScreenState() {
        return Utils.getCurrentScreenState(mContext);
    }

    @Override
    public void processEventImpl(AdRequestContext adRequestContext, final String placementName, IBlackbirdResponseHandler blackbirdResponseHandler)
            throws RemoteException {
        // The cast throws ClassCastException unless callers pass a LauncherAdRequestContext; the
        // Prime check below needs that subtype.
        LauncherAdRequestContext launcherAdRequestContext = (LauncherAdRequestContext) adRequestContext;
        // Recorded before any filtering, so the timestamp is updated even for requests that end
        // with no ads.
        mAdEventRecorder.recordPlacementEventLatestTimestamp(new PlacementEvent(placementName, EventIdentifier.AD_GET_AD_EVENT.toString()));

        // Only used by the timer metric, which is recorded only when a non-null list comes back.
        long start = System.nanoTime();
        List<BlackbirdAd> ads = null;
        log.info("processEventImpl", "Received a GetAd request", "Placement", placementName);
        log.debug("processEventImpl", "Received a GetAd request", "Placement", placementName, "AdRequestContext", launcherAdRequestContext);

        AmazonAccountInfo accountInfo = convertAdRequestContextToAmazonAccountInfo(launcherAdRequestContext);

        final String screenState = getCurrentScreenState();

        // A Set, so duplicate metric definitions produced by the two marketplace calls are
        // recorded once.
        Set<MetricDef> metricDefs = new HashSet<MetricDef>();

        // Generate PMET metrics for confirming the customers traffic are in place and to what extent
        String primaryMarketplaceName = AmazonMarketplace.getNameForPFM(accountInfo.getPfm());
        metricDefs.addAll(BlackbirdMetrics.Blackbird.getMetricsWithFields(BlackbirdMetrics.Blackbird.GetAd, primaryMarketplaceName, placementName, screenState));
        // Country of residence adds a second group only when it is non-empty and differs from the
        // primary marketplace name; e.g. primary "US" with COR "GB" gives two groups, while COR
        // "US" or empty gives one.
        if (!Strings.isNullOrEmpty(accountInfo.getCor()) && !accountInfo.getCor().equals(primaryMarketplaceName)) {
            metricDefs.addAll(BlackbirdMetrics.Blackbird.getMetricsWithFields(BlackbirdMetrics.Blackbird.GetAd, accountInfo.getCor(), placementName, screenState));
        }
        Metrics.getMetrics().recordCounterMetrics(metricDefs);

        MinervaMetrics
            .getMetrics()
            .recordCounterMetric(
                MinervaBlackbirdMetrics.getMetricsWithDimensions(MinervaBlackbirdMetrics.GetAd.getMetricDef(), new HashMap<MinervaMetricDimensions, Object>() {
                    {
                        put(MinervaMetricDimensions.PLACEMENT_NAME, placementName);
                        put(MinervaMetricDimensions.SCREEN_STATE, screenState);
                    }
                }, new HashSet<Predefined>() {
                    {
                        add(Predefined.MARKETPLACE_ID);
                        add(Predefined.COUNTRY_OF_RESIDENCE);
                    }
                }));

        // Any state other than "SCREEN_OFF" (including "SCREEN_SAVER") takes this branch; the
        // checks run in order, and the first three leave ads null.
        if (!screenState.equals("SCREEN_OFF")) {
            // An empty or null placement skips the cache entirely, and the error metric is keyed
            // by the primary marketplace only.
            if (StringUtils.isEmpty(placementName)) {
                log.error("processEventImpl", "Placement Name should never be null or empty");
                for (MetricDef metric : BlackbirdMetrics.Blackbird.getMetricsWithFields(BlackbirdMetrics.Blackbird.GetAdReceivedNullOrEmptyPlacementName, AmazonMarketplace.getNameForPFM(accountInfo.getPfm()))) {
                    Metrics.getMetrics().recordCounterMetric(metric);
                }
                MinervaMetrics.getMetrics().recordCounterMetric(
                        MinervaBlackbirdMetrics.getMetricsWithDimensions(MinervaBlackbirdMetrics.GetAdReceivedNullOrEmptyPlacementName.getMetricDef(), new HashSet<Predefined>() {
                            {
                                add(Predefined.MARKETPLACE_ID);
                                add(Predefined.COUNTRY_OF_RESIDENCE);
                            }
                        }));
            } else if (placementName.equals(AdPlacementNames.PRIME_VIDEO_INLINE_AD_PLACEMENT_NAME.toString()) && launcherAdRequestContext.isPrime()) {
                // Prime members do not receive any Ad for Prime Videos
                for (MetricDef metric : BlackbirdMetrics.Blackbird.getMetricsWithFields(BlackbirdMetrics.Blackbird.ServingNoAdToPrimeVideos, AmazonMarketplace.getNameForPFM(accountInfo.getPfm()))) {
                    log.debug("processEventImpl", "Record PMET counter metric for not returning any Ad as the user is prime user", "Metric name", metric.getMetricName());
                    Metrics.getMetrics().recordCounterMetric(metric);
                }
                MinervaMetrics.getMetrics().recordCounterMetric(
                        MinervaBlackbirdMetrics.getMetricsWithDimensions(MinervaBlackbirdMetrics.ServingNoAdToPrimeVideos.getMetricDef(), new HashSet<Predefined>() {
                            {
                                add(Predefined.MARKETPLACE_ID);
                                add(Predefined.COUNTRY_OF_RESIDENCE);
                            }
                        }));
            } else if (placementName.equals(AdPlacementNames.LAUNCHER_HOME_FR_PLACEMENT_NAME.toString()) && ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getBoolean(BlackbirdArcusManagedProperty.DISABLE_GET_FR_AD_ON_SCREENSAVER)
                    && "SCREEN_SAVER".equals(screenState)) {
                // Suppression needs all three conditions: the FR placement, the Arcus flag set,
                // and a screen state of exactly "SCREEN_SAVER".
                log.debug("processEventImpl", "Suppress getAd request for FR placement when device is on screen saver mode");
                Metrics.getMetrics().recordCounterMetric(BlackbirdMetrics.Blackbird.GET_FR_AD_RECEIVED_ON_SCREENSAVER);
                MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.GET_FR_AD_RECEIVED_ON_SCREENSAVER.getMetricDef());
            } else {
                try {
                    // When Pirouette is enabled for this placement, the cache is queried under the
                    // mapped name, while metrics and the callback keep the original placementName.
                    if (Utils.isPirouetteEnabled(mContext, placementName)) {
                        ads = mAdCacheContext.getAds(getPirouettePlacement(placementName), accountInfo);
                    } else {
                        ads = mAdCacheContext.getAds(placementName, accountInfo);
                    }

                    // A null or empty result starts a forced refresh for later requests; this
                    // request still returns what the cache gave, and an empty list reaches
                    // updateAds as an empty list, not null.
                    if (ads == null || ads.size() == 0) {
                        forceAdRefresh(new ForcedRefreshStrategy(placementName), placementName);
                    }

                    // Pick creative variants for the ads if Adverb is enabled in Arcus
                    log.info("processEventImpl", "Adverb is enabled in Arcus? : " + Utils.isMultiCreativeVariantsEnabledInArcus());
                    // Variants are picked on whatever list came back, including an empty one; the
                    // null guard covers the case where the cache returned null.
                    if (Utils.isMultiCreativeVariantsEnabledInArcus() && ads != null) {
                        AdCreativeVariantUtils.pickCreativeVariantForAds(ads);
                    }
                } catch (Exception e) {
                    // If getAds throws, ads stays null; if a later step throws, ads keeps the list
                    // already fetched, and the request goes on to the callback either way.
                    log.error("processEventImpl", "Exception occurs when retrieving ad", e);
                }
            }
        } else {
            // Screen is off: only non-FR placements may still get ads, unless inline ads should be collapsed
            if (!StringUtils.isEmpty(placementName) && !placementName.equals(AdPlacementNames.LAUNCHER_HOME_FR_PLACEMENT_NAME.toString())) {
                // Screen off and a non-FR placement: ads may still be served unless the launcher
                // is new enough to collapse inline ads, or the power manager also reports the
                // screen off.
                String collapseInlineOnScreenOffMinimumLauncherVersion =
                        ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getString(
                                BlackbirdArcusManagedProperty.COLLAPSE_INLINE_ON_SCREEN_OFF_MINIMUM_LAUNCHER_VERSION);
                // Defaults to false when the Arcus property is empty, so an unset minimum version
                // never triggers collapsing.
                Boolean shouldCollapseInlineOnScreenOff = false;
                if (!StringUtils.isEmpty(collapseInlineOnScreenOffMinimumLauncherVersion)) {
                    // Compares the installed com.amazon.tv.launcher version code with the Arcus
                    // minimum; at or above it, inline ads are collapsed and no lookup happens.
                    shouldCollapseInlineOnScreenOff =
                            Utils.isVersionAtLeast(Utils.getApkVersionCode(mContext, "com.amazon.tv.launcher"), collapseInlineOnScreenOffMinimumLauncherVersion);
                }

                String screenOffState = Utils.getPowerManagerState(mContext);
                log.debug("processEventImpl", "power state is: ", screenOffState);
                log.debug("processEventImpl", "collapse launcher version", collapseInlineOnScreenOffMinimumLauncherVersion);
                log.debug("processEventImpl", "should collapse inline", shouldCollapseInlineOnScreenOff);

                // Either condition returns no ads; both leave ads null so the callback gets null.
                if (shouldCollapseInlineOnScreenOff || screenOffState.equals("SCREEN_OFF")) {
                    log.info("processEventImpl", "The request is sent when screen is off.");
                } else if (placementName.equals(AdPlacementNames.PRIME_VIDEO_INLINE_AD_PLACEMENT_NAME.toString()) && launcherAdRequestContext.isPrime()) {
                    // Prime members do not receive any Ad for Prime Videos
                    for (MetricDef metric : BlackbirdMetrics.Blackbird.getMetricsWithFields(BlackbirdMetrics.Blackbird.ServingNoAdToPrimeVideos, AmazonMarketplace.getNameForPFM(accountInfo.getPfm()))) {
                        log.debug("processEventImpl", "Record PMET counter metric for not returning any Ad as the user is prime user", "Metric name", metric.getMetricName());
                        Metrics.getMetrics().recordCounterMetric(metric);
                    }
                    MinervaMetrics.getMetrics().recordCounterMetric(
                            MinervaBlackbirdMetrics.getMetricsWithDimensions(MinervaBlackbirdMetrics.ServingNoAdToPrimeVideos.getMetricDef(), new HashSet<Predefined>() {
                                {
                                    add(Predefined.MARKETPLACE_ID);
                                    add(Predefined.COUNTRY_OF_RESIDENCE);
                                }
                            }));
                } else {
                    // Same lookup, refresh and variant steps as the screen-on path, reached only
                    // when collapsing is off and the power manager does not report "SCREEN_OFF".
                    try {
                        if (Utils.isPirouetteEnabled(mContext, placementName)) {
                            ads = mAdCacheContext.getAds(getPirouettePlacement(placementName), accountInfo);
                        } else {
                            ads = mAdCacheContext.getAds(placementName, accountInfo);
                        }

                        if (ads == null || ads.size() == 0) {
                            forceAdRefresh(new ForcedRefreshStrategy(placementName), placementName);
                        }

                        // Pick creative variants for the ads if Adverb is enabled in Arcus
                        log.info("processEventImpl", "Adverb is enabled in Arcus? : " + Utils.isMultiCreativeVariantsEnabledInArcus());
                        if (Utils.isMultiCreativeVariantsEnabledInArcus() && ads != null) {
                            AdCreativeVariantUtils.pickCreativeVariantForAds(ads);
                        }
                    } catch (Exception e) {
                        log.error("processEventImpl", "Exception occurs when retrieving ad", e);
                    }
                    log.info("processEventImpl", "The request is sent when screen is off. Returning inline paid ads");
                }
            } else {
                log.info("processEventImpl", "The request is sent when screen is off.");
            }

            // Counted for every screen-off request here; when ads ends up null, the null branch
            // below counts the same metric again, because the screen state is not "SCREEN_ON".
            BlackbirdMetrics.Blackbird
                    .recordCounterMetrics(BlackbirdMetrics.Blackbird.GET_AD_REQUEST_RECEIVED_WHEN_SCREEN_IS_OFF, placementName);
            
            MinervaMetrics.getMetrics()
                .recordCounterMetric(
                    MinervaBlackbirdMetrics.getMetricsWithDimensions(MinervaBlackbirdMetrics.GET_AD_REQUEST_RECEIVED_WHEN_SCREEN_IS_OFF.getMetricDef(),
                        new HashMap<MinervaMetricDimensions, Object>() {
                            {
                                put(MinervaMetricDimensions.PLACEMENT_NAME, placementName);
                            }
                        }));
        }

        if (ads == null) {
            // String.valueOf keeps the log line from failing when placementName is null.
            log.debug("processEventImpl", "ads returned: null ".concat(String.valueOf(placementName)));
        } else if (ads.size() == 0) {
            log.debug("processEventImpl", "ads returned: empty, converting to null ".concat(String.valueOf(placementName)));
        } else {
            // Builds one log string by joining each ad's toString with no separator.
            String adListLog = "";
            for (BlackbirdAd ad : ads) {
                adListLog += ad;
            }
            log.debug("processEventImpl", "Ads list returned: ", "Ad", adListLog);
        }

        // The callback runs before the null check, so the client is told about null results too;
        // the metrics below run after the client has its answer.
        blackbirdResponseHandler.updateAds(placementName, ads);
        if (ads == null) {
            // Only an exact "SCREEN_ON" counts as a cache miss while the screen is on;
            // "SCREEN_SAVER" and "SCREEN_OFF" both fall to the screen-off counter.
            if (screenState.equals("SCREEN_ON")) {
                BlackbirdMetrics.Blackbird.recordCounterMetrics(BlackbirdMetrics.Blackbird.CACHE_RETURNED_NULL_WHEN_SCREEN_IS_ON, placementName);
                MinervaMetrics.getMetrics()
                    .recordCounterMetric(
                        MinervaBlackbirdMetrics.getMetricsWithDimensions(MinervaBlackbirdMetrics.CACHE_RETURNED_NULL_WHEN_SCREEN_IS_ON.getMetricDef(),
                            new HashMap<MinervaMetricDimensions, Object>() {
                                {
                                    put(MinervaMetricDimensions.PLACEMENT_NAME, placementName);
                                }
                            }));
            } else {
                BlackbirdMetrics.Blackbird
                        .recordCounterMetrics(BlackbirdMetrics.Blackbird.GET_AD_REQUEST_RECEIVED_WHEN_SCREEN_IS_OFF, placementName);
                MinervaMetrics.getMetrics()
                    .recordCounterMetric(
                        MinervaBlackbirdMetrics.getMetricsWithDimensions(MinervaBlackbirdMetrics.GET_AD_REQUEST_RECEIVED_WHEN_SCREEN_IS_OFF.getMetricDef(),
                            new HashMap<MinervaMetricDimensions, Object>() {
                                {
                                    put(MinervaMetricDimensions.PLACEMENT_NAME, placementName);
                                }
                            }));
            }
            // A null result for FR home slot 1 clears the shared flag, so it no longer shows a
            // first-slot FR ad as present.
            if (FeatureRotatorFirstSlotAdFlag.isPlacementFRHomeSlot1(placementName)) {
                FeatureRotatorFirstSlotAdFlag.setFlag(false);
            }
            log.info("processEventImpl", "No ad is returned", "Placement", placementName);
            return;
        }
        log.info("processEventImpl", "Number of ads returned: " + ads.size(), "Placement", placementName);
        // The timer uses the start taken at entry, so it spans metrics, filtering and the cache
        // lookup, and it is recorded for empty lists as well as non-empty ones.
        Metrics.getMetrics().recordTimerMetric(BlackbirdMetrics.Blackbird.GetAdTime, start);
        MinervaMetrics.getMetrics().recordTimerMetric(MinervaBlackbirdMetrics.GetAdTime.getMetricDef(), start);

        // Add PMET metrics on the number of ads sent to client and what role they are in
        for (BlackbirdAd blackbirdAd : ads) {
            log.debug("processEventImpl", "Ad is returned from cache", "Ad", blackbirdAd);
            String adPlacement = blackbirdAd.getPlacementName();
            AdRole adRole;
            // Tile ads take their role from the default flag rather than getAdRole, and their
            // metric key carries the tile position; e.g. placement "P" at position 2 becomes
            // "P_2".
            if (blackbirdAd instanceof TileAd) {
                TileAd tileAd = (TileAd) blackbirdAd;
                if (tileAd.isDefaultAd()) {
                    adRole = AdRole.DEFAULT;
                } else {
                    adRole = AdRole.MAIN;
                }

                adPlacement += "_" + tileAd.getTilePosition();
            } else {
                adRole = blackbirdAd.getAdRole();
            }

            // Keyed by the suffixed placement, so tiles on one placement keep separate entries.
            mMap.put(adPlacement, adRole);

            Set<MetricDef> metrics = new HashSet<MetricDef>();
            metrics.addAll(BlackbirdMetrics.Blackbird
                    .getMetricsWithFields(BlackbirdMetrics.Blackbird.AdSentToLauncher, primaryMarketplaceName, adRole.toString(), adPlacement));
            // Same primary-versus-COR rule as the request counter above, applied to each ad sent.
            if (!Strings.isNullOrEmpty(accountInfo.getCor()) && !accountInfo.getCor().equals(primaryMarketplaceName)) {
                metrics.addAll(BlackbirdMetrics.Blackbird
                        .getMetricsWithFields(BlackbirdMetrics.Blackbird.AdSentToLauncher, accountInfo.getCor(), adRole.toString(), adPlacement));
            }
            Metrics.getMetrics().recordCounterMetrics(metrics);

            // Copied into final locals because the anonymous map initializer below can only
            // capture final variables.
            final String fadRole = adRole.toString();
            final String fadPlacement = adPlacement;

            MinervaMetrics.getMetrics()
                .recordCounterMetric(
                    MinervaBlackbirdMetrics.getMetricsWithDimensions(MinervaBlackbirdMetrics.AdSentToLauncher.getMetricDef(),
                        new HashMap<MinervaMetricDimensions, Object>() {
                            {
                                put(MinervaMetricDimensions.AD_ROLE, fadRole);
                                put(MinervaMetricDimensions.PLACEMENT_NAME, fadPlacement);
                            }
                        }, new HashSet<Predefined>() {
                            {
                                add(Predefined.MARKETPLACE_ID);
                                add(Predefined.COUNTRY_OF_RESIDENCE);
                            }
                        }));
            // Uses the ad's unsuffixed placement name, so a tile's position does not affect the
            // slot 1 check; the flag is only set true here and is cleared only on a null result
            // above.
            if (FeatureRotatorFirstSlotAdFlag.isPlacementFRHomeSlot1(blackbirdAd.getPlacementName())
                    && FeatureRotatorFirstSlotAdFlag.isFRAd(blackbirdAd)) {
                FeatureRotatorFirstSlotAdFlag.setFlag(true);
            }
        }
        return;
    }
}
