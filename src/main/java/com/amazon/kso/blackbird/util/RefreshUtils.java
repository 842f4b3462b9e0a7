/*
 * Static helpers for ad refresh: turning ads into request keys, filtering ads by per-placement
 * refresh strategies, resolving the periodic sync interval and expiry offset from remote config,
 * and persisting the last default refresh time and the refresh trigger. Interval and offset
 * resolution share one order: a build model override map, then an FTVE override keyed by FOS
 * version, then a default value. Shared state is the in-memory refresh trigger and one private
 * preferences file.
 */
package com.amazon.kso.blackbird.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.kso.blackbird.adActivity.AdEventRecorder;
import com.amazon.kso.blackbird.adActivity.placementRefresh.PlacementRefreshStrategy;
import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.metrics.MetricDef;
import com.amazon.kso.blackbird.service.AdRequestData.AdRequest;
import com.amazon.kso.blackbird.service.ads.BlackbirdAd;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Util functions related to ad refresh
 */
public class RefreshUtils {
    public static final String PERIODIC_REFRESH_INTENT_ACTION = "com.amazon.kso.blackbird.REFRESH_AD";

    public static final long PRELOAD_CACHE_EXPIRY_OFFSET = 0L;
    public static final long REACTIVE_CACHE_EXPIRY_OFFSET = 0L;
    private static final Logger log = new Logger("kso.RefreshUtils");
    /**
     * In-memory cache of the refresh trigger, filled from shared preferences by getRefreshTrigger
     * or set directly by setRefreshTrigger.
     */
    private static String mRefreshTrigger;

    /**
     * Private preferences file holding only the last refresh time under the key below.
     */
    public static final String PERIODIC_DEFAULT_AD_REFRESH_SHARED_PREF = "com.amazon.kso.blackbird.DEFAULT_AD_REFRESH_SHARED_PREF";
    public static final String PERIODIC_DEFAULT_AD_REFRESH_SHARED_PREF_KEY_LAST_REFRESH_TIME = "lastRefreshTime";

    /**
     * Converts the list of BlackbirdAds into list of request data
     */
    public static Set<AdRequest> convertAdsToRequestData(List<BlackbirdAd> ads) {
        // Ads mapping to equal AdRequest values are stored once, as decided by AdRequest's equals
        // and hashCode.
        final Set<AdRequest> adRequests = new HashSet<>(ads.size());
        for (final BlackbirdAd ad : ads) {
            // Role is turned into its string form; the placement name is used as it is.
            final AdRequest adReqData = new AdRequest(ad.getAdRole().toString(), ad.getPlacementName());
            adRequests.add(adReqData);
        }
        return adRequests;
    }

    /**
     * Fetches the default {@link BlackbirdArcusManagedProperty#PERIODIC_AD_SYNC_INTERVAL_OFFSET_SECONDS} value
     *
     * @return offset in seconds
     */
    private static long getDefaultPeriodicAdSyncIntervalAdExpirationOffSet() {
        return ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getLong(BlackbirdArcusManagedProperty.PERIODIC_AD_SYNC_INTERVAL_OFFSET_SECONDS);
    }

    /**
     * Fetches the default {@link BlackbirdArcusManagedProperty#PERIODIC_AD_SYNC_INTERVAL_TOTAL_SECONDS} value
     *
     * @return total interval in seconds
     */
    private static long getDefaultPeriodicAdSyncIntervalTotalSeconds() {
        return ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getLong(BlackbirdArcusManagedProperty.PERIODIC_AD_SYNC_INTERVAL_TOTAL_SECONDS);
    }

    /**
     * Fetches last periodic default ad refresh time stored in shared preferences
     */
    public static long getLastPeriodicDefaultAdRefreshTime(Context context) {
        // Returned when no time was ever stored or when reading preferences throws.
        long lastRefreshTime = 0L;
        try {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    PERIODIC_DEFAULT_AD_REFRESH_SHARED_PREF, Context.MODE_PRIVATE);
            lastRefreshTime = sharedPref.getLong(PERIODIC_DEFAULT_AD_REFRESH_SHARED_PREF_KEY_LAST_REFRESH_TIME, 0L);
        } catch (Exception e) {
            log.warn(
                    "getLastPeriodicDefaultAdRefreshTime",
                    "Failed to get last periodic default ad refresh time with error " + e.getMessage());
        }
        return lastRefreshTime;
    }

    /**
     * Buffer added on top of the resolved offset by getPeriodicAdSyncIntervalAdExpirationOffSet.
     */
    public static long getPeriodicAdSyncAdExpiryOffsetBufferSeconds() {
        return ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getLong(BlackbirdArcusManagedProperty.PERIODIC_AD_SYNC_AD_EXPIRY_OFFSET_BUFFER_SECONDS);
    }

    /**
     * Resolves the ad expiration offset from the build model override, the FTVE Fire OS version override
     * or the default {@link BlackbirdArcusManagedProperty#PERIODIC_AD_SYNC_INTERVAL_OFFSET_SECONDS} value
     *
     * @return offset in seconds plus the expiry offset buffer
     */
    public static long getPeriodicAdSyncIntervalAdExpirationOffSet(Context context) {
        final String buildModel = android.os.Build.MODEL;
        final Map<String, Integer> periodicAdSyncIntervalSecondsDeviceBuildModelOverrideMap =
                getPeriodicAdSyncIntervalSecondsDeviceBuildModelOverrideMap();
        final Map<String, Integer> periodicAdSyncIntervalSecondsFTVEFOSVersionOverrideMap =
                getPeriodicAdSyncIntervalTotalSecondsFTVEFOSVersionOverrideMap();
        long interval;
        // The build model map is the same TOTAL_SECONDS override map used by
        // getPeriodicAdSyncIntervalTotalSeconds, so a model with override 300 gets total 300 and,
        // with buffer 60, offset 360.
        if (periodicAdSyncIntervalSecondsDeviceBuildModelOverrideMap.get(buildModel) != null) {
            interval = periodicAdSyncIntervalSecondsDeviceBuildModelOverrideMap.get(buildModel);
            log.info("getPeriodicAdSyncIntervalAdExpirationOffSet", "Build model: " + buildModel + " has overridden offset " + interval);
        } else {
            final String fireOsVersion = Utils.getFireOSVersion().getVersion();
            // isFTVEDevice is checked first, so the FOS version map is consulted only on FTVE
            // devices and only when no model override exists.
            if (Utils.isFTVEDevice(context) && (periodicAdSyncIntervalSecondsFTVEFOSVersionOverrideMap.get(fireOsVersion) != null)) {
                interval = periodicAdSyncIntervalSecondsFTVEFOSVersionOverrideMap.get(fireOsVersion);
                log.info("getPeriodicAdSyncIntervalTotalSeconds", "FTVE with FOS Version: " + fireOsVersion + " has overridden offset " + interval);
            } else {
                interval = getDefaultPeriodicAdSyncIntervalAdExpirationOffSet();
                log.info("getPeriodicAdSyncIntervalAdExpirationOffSet", "Build model: " + buildModel + " has default offset " + interval);
            }
        }
        // The buffer is added in every branch; e.g. default offset 120 and buffer 30 give 150.
        return interval + getPeriodicAdSyncAdExpiryOffsetBufferSeconds();
    }

    private static Map<String, Integer> getPeriodicAdSyncIntervalSecondsDeviceBuildModelOverrideMap() {
        return ArcusManager.getInstance(ArcusManagerType.BLACKBIRD)
                .getMap(BlackbirdArcusManagedProperty.PERIODIC_AD_SYNC_INTERVAL_TOTAL_SECONDS_DEVICE_BUILD_MODELS_OVERRIDE);
    }

    /**
     * Resolves the {@link BlackbirdArcusManagedProperty#PERIODIC_AD_SYNC_INTERVAL_TOTAL_SECONDS} value,
     * applying the build model or FTVE Fire OS version override if present
     */
    public static long getPeriodicAdSyncIntervalTotalSeconds(Context context) {
        final String buildModel = android.os.Build.MODEL;
        final Map<String, Integer> periodicAdSyncIntervalSecondsDeviceBuildModelOverrideMap =
                getPeriodicAdSyncIntervalSecondsDeviceBuildModelOverrideMap();
        final Map<String, Integer> periodicAdSyncIntervalSecondsFTVEFOSVersionOverrideMap =
                getPeriodicAdSyncIntervalTotalSecondsFTVEFOSVersionOverrideMap();
        long interval;
        // A null lookup means no override for this model, falling through to the FOS version
        // check.
        if (periodicAdSyncIntervalSecondsDeviceBuildModelOverrideMap.get(buildModel) != null) {
            interval = periodicAdSyncIntervalSecondsDeviceBuildModelOverrideMap.get(buildModel);
            log.info("getPeriodicAdSyncIntervalTotalSeconds", "Build model: " + buildModel + " has overridden interval " + interval);
        } else {
            final String fireOsVersion = Utils.getFireOSVersion().getVersion();
            if (Utils.isFTVEDevice(context) && (periodicAdSyncIntervalSecondsFTVEFOSVersionOverrideMap.get(fireOsVersion) != null)) {
                interval = periodicAdSyncIntervalSecondsFTVEFOSVersionOverrideMap.get(fireOsVersion);
                log.info("getPeriodicAdSyncIntervalTotalSeconds", "FTVE with FOS Version: " + fireOsVersion + " has overridden interval " + interval);
            } else {
                interval = getDefaultPeriodicAdSyncIntervalTotalSeconds();
                log.info("getPeriodicAdSyncIntervalTotalSeconds", "Build model: " + buildModel + " has default interval " + interval);
            }
        }
        // Unlike the offset, no buffer is added here.
        return interval;
    }

    private static Map<String, Integer> getPeriodicAdSyncIntervalTotalSecondsFTVEFOSVersionOverrideMap() {
        return ArcusManager.getInstance(ArcusManagerType.BLACKBIRD)
                .getMap(BlackbirdArcusManagedProperty.PERIODIC_AD_SYNC_INTERVAL_TOTAL_SECONDS_FTVE_FOS_VERSION_OVERRIDE);
    }

    /**
     * Get placements that need to be refreshed
     */
    public static List<BlackbirdAd> getRefreshEligibleAds(final List<BlackbirdAd> ads,
                                                          final AdEventRecorder adEventRecorder) {
        // Without a configured strategy map every ad is eligible, and the input list itself is
        // returned.
        if (!ArcusUtil.hasPlacementRefreshStrategyMap()) {
            return ads;
        }

        final List<BlackbirdAd> shouldRefreshAds = new ArrayList<>();
        final List<MetricDef> metricsList = new ArrayList<>();
        for (BlackbirdAd ad : ads) {
            // check if I can refresh this placement.
            PlacementRefreshStrategy pRefreshStrategy = ArcusUtil.getPlacementProdStrategy(ad.getPlacementName());
            // A placement with no strategy always refreshes; otherwise its strategy decides using
            // the recorded ad events.
            if (pRefreshStrategy == null || pRefreshStrategy.shouldPlacementRefresh(
                    adEventRecorder, ad.getPlacementName())) {
                shouldRefreshAds.add(ad);
            } else {
                String strategyName = pRefreshStrategy.getStrategyName();
                String msg = "won't refresh placement " + ad.getPlacementName() + " according to strategy ( Empty indicates no strategy )" + strategyName;
                log.debug("getRefreshEligibleAds", msg);
            }
        }
        for (MetricDef m : metricsList) {
            BlackbirdMetrics.Blackbird.recordCounterMetrics(m);
        }
        return shouldRefreshAds;
    }

    /**
     * get the last refresh trigger
     */
    public static String getRefreshTrigger(final Context context) {
        // Reads preferences whenever the cache is null or empty, so an empty stored value causes a
        // read on each call.
        if (StringUtils.isEmpty(mRefreshTrigger)) {
            mRefreshTrigger = SharedPreferencesUtils.getStringSharedPrefValue(context, SharedPrefKey.AD_REFRESH_TRIGGER);
        }
        return mRefreshTrigger;
    }

    /**
     * stores the last periodic default ad refresh time in shared preferences
     */
    public static void setLastPeriodicDefaultAdRefreshTime(Context context, long lastRefreshTime) {
        try {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    PERIODIC_DEFAULT_AD_REFRESH_SHARED_PREF, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPref.edit();
            editor.putLong(PERIODIC_DEFAULT_AD_REFRESH_SHARED_PREF_KEY_LAST_REFRESH_TIME, lastRefreshTime);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply();
        } catch (Exception e) {
            log.warn(
                    "setLastPeriodicDefaultAdRefreshTime",
                    "Failed to set last periodic default ad refresh time with error " + e.getMessage());
        }
    }

    /**
     * Updates only the in-memory cache; it is not written to preferences.
     */
    public static void setRefreshTrigger(String refreshTrigger) {
        mRefreshTrigger = refreshTrigger;
    }
}
