package com.amazon.kso.blackbird.util;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.StrictMode;
import android.util.Log;

import com.amazon.kindle.kso.metrics.common.MetricsRecorder;
import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;
import com.amazon.kso.blackbird.clientEvents.handlers.reporting.BaseReportingHandler;
import com.amazon.kso.blackbird.clientEvents.handlers.reporting.CreativeVariantImpReportEvent;
import com.amazon.kso.blackbird.jsEventsTracking.EligibleEvent;
import com.amazon.kso.blackbird.jsEventsTracking.FeatureEvent;
import com.amazon.kso.blackbird.jsEventsTracking.PmetUtilImpl;
import com.amazon.kso.blackbird.jsEventsTracking.PmetUtilImplMinerva;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.service.ads.AdRole;
import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.amazon.kso.blackbird.service.ads.TileAd;
import com.amazon.kso.blackbird.service.ads.adContexts.AdRequestContext;
import com.amazon.kso.blackbird.service.events.BaseEvent;
import com.amazon.kso.blackbird.service.events.ads.ImpressionReportEvent;
import com.google.common.base.Strings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Util class for Utility functions to be used by other classes.
 */
public class Utils {

    /**
     * Upper bound for event timestamps. getValidEventTimeStamp returns -1 for values above it.
     */
    public static final long MAX_TIMESTAMP = 4133918565000L;

    private static final Logger log = new Logger("kso." + Utils.class.getSimpleName());
    private static final String REPORT_TO_DOWNSTREAM_KEY = "ReportToLegacyDownstream";

    public static final String EMPTY_STRING = "EMPTY";
    public static final String FIREOS_SDK_AMAZON_PACKAGE_MANAGER = "com.fireos.sdk.amazon_package_manager";
    public static final String SCREEN_OFF = "SCREEN_OFF";
    public static final String SCREEN_ON = "SCREEN_ON";
    public static final String SCREEN_SAVER = "SCREEN_SAVER";

    /**
     * Converts a long timeStamp in milliseconds to a readable string.
     *
     * @param timeInMillis The timestamp to use in Epoch time, ms
     * @param timeFormat   The form of the time string, as interpreted by SimpleDateFormat
     * @return A string representation of the date
     */
    public static String convertMillisToDate(long timeInMillis, String timeFormat) {
        String dateString = "";
        try {
            // A new formatter is built per call, since SimpleDateFormat is not thread-safe. An
            // invalid pattern is caught and "" is returned.
            SimpleDateFormat sdf = new SimpleDateFormat(timeFormat, Locale.getDefault());
            dateString = sdf.format(new Date(timeInMillis));
        } catch (Exception e) {
            log.warn("convertMillisToDate", "Failed to convert with error: " + e.getMessage(), e);
        }
        return dateString;
    }

    /**
     * Produces e.g. "Bundle { a => 1; b => null; }", or "Bundle { }" when empty. A null bundle
     * throws.
     */
    public static String bundle2string(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        sb.append("Bundle {");
        for (String key : bundle.keySet()) {
            sb.append(" ");
            sb.append(key);
            sb.append(" => ");
            sb.append(bundle.get(key));
            sb.append(";");
        }
        sb.append(" }");
        return sb.toString();
    }

    /**
     * This method will return a concatenated String representation of the Ad Id's
     * for each {@link BlackbirdAd} in the passed in Collection
     *
     * @param ads List of objects extending {@link BlackbirdAd}
     * @return String object representing the id's of the passed in Ad's
     */
    public static String printAdIds(List<BlackbirdAd> ads) {
        // Produces "Ads { <role>:<cacheId>; ... }", or "Ads { }" for an empty list.
        StringBuilder sb = new StringBuilder();
        sb.append("Ads {");
        for (BlackbirdAd ad : ads) {
            sb.append(" ");
            sb.append(ad.getAdRole());
            sb.append(":");
            sb.append(ad.getCacheId());
            sb.append(";");
        }
        sb.append(" }");

        return sb.toString();
    }

    /**
     * This method returns the role for the Ad occupied by the passed in event to inform the handler
     * what type of ad it is dealing with: default or main ad for tile ads, otherwise the ad's own role
     *
     * @param event Object extending {@link BaseEvent}
     * @return {@link AdRole} indicating which role the Ad plays, or null if the event has no ad
     */
    public static AdRole getAdRole(BaseEvent event) {
        BlackbirdAd ad = event.getAd();
        if (ad == null) {

            return null;
        }

        // For tile ads the role comes from isDefaultAd, not from getAdRole: a default tile ad is
        // DEFAULT, any other is MAIN.
        return ad instanceof TileAd ? ((TileAd) ad).isDefaultAd() ?
                AdRole.DEFAULT : AdRole.MAIN : ad.getAdRole();
    }

    public static String getApkVersionCode(Context context, String name) {
        String versionCode = "";
        try {
            // Returns "" when the package is not installed. Callers that parse this number must
            // handle that.
            versionCode = String.valueOf(context.getPackageManager().getPackageInfo(name, 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            BlackbirdMetrics.Blackbird.recordCounterMetrics(BlackbirdMetrics.Blackbird.GET_APK_VERSION_CODE_FAIL);
            log.error("getApkVersionCode", "APK name is not found: " + name, e);
        }
        return versionCode;
    }

    public static String getsAppVersionName(Context context) {
        // Stays null on failure, unlike getApkVersionCode, which returns "".
        String packageVersionName = null;
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            packageVersionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            BlackbirdMetrics.Blackbird.recordCounterMetrics(BlackbirdMetrics.Blackbird.GET_APP_VERSION_NAME_FAIL);
            log.error("getAppVersionName", "App version not found", e);
        }
        return packageVersionName;
    }

    /**
     * @param context The context in Android OS
     * @return The state of the active network, DISCONNECTED if there is none
     */
    public static NetworkInfo.State getConnectionStatus(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null) {
            // SUSPENDED, DISCONNECTING and UNKNOWN are all reported as DISCONNECTED.
            switch (activeNetworkInfo.getState()) {
                case CONNECTED:
                    return NetworkInfo.State.CONNECTED;
                case CONNECTING:
                    return NetworkInfo.State.CONNECTING;
                default:
                    return NetworkInfo.State.DISCONNECTED;
            }
        }
        return NetworkInfo.State.DISCONNECTED;
    }

    public static String getCurrentScreenState(Context context) {
        String screenState = getDeviceScreenState(context);
        // Screen off takes precedence. The screen-saver state is consulted only when the screen is
        // on.
        if (screenState.equals(SCREEN_OFF)) {
            log.debug("getCurrentScreenState", "Screen State is: " + SCREEN_OFF);
            return SCREEN_OFF;
        }
        log.debug("getCurrentScreenState", "Screen State is: " + SCREEN_ON);
        if (ScreenSaverStateManager.isScreenSaverStateOn(context)) {
            log.debug("getCurrentScreenState", "Screen State is: " + SCREEN_SAVER);
            return SCREEN_SAVER;
        } else {
            return screenState;
        }
    }

    /**
     * @param context The context in Android OS
     * @return SCREEN_ON or SCREEN_OFF, from the power manager if that flow is enabled, else from the screen state
     */
    public static String getDeviceScreenState(Context context) {
        // The same Arcus flag decides between PowerManager.isInteractive and ScreenStateManager
        // here and gates readiness in the OOBE and screen-saver checks.
        if (ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getBoolean(BlackbirdArcusManagedProperty.POWER_MANAGER_FLOW_ENABLED)) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager.isInteractive()) {
                return SCREEN_ON;
            } else {
                return SCREEN_OFF;
            }
        }

        if (ScreenStateManager.isScreenStateOn(context)) {
            return SCREEN_ON;
        } else {
            return SCREEN_OFF;
        }
    }

    public static String getGeoLocation(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location loc;
        try {
            // Only the network provider's cached fix is read. A missing permission or no fix gives
            // null.
            loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            log.error("getGeoLocation", "SecurityException occurs when getting last known location", e);
            loc = null;
        }
        if (loc == null) {
            return null;
        }

        // Format is "latitude,longitude,accuracy", e.g. "47.6,-122.3,20.0".
        return loc.getLatitude() + "," + loc.getLongitude() + "," + loc.getAccuracy();
    }

    /**
     * Obtain the correct serial number of the device where this application is running on,
     * If the caller does not have the proper permissions granted, this call will not succeed and return null.
     *
     * @return Serial string number of the device, otherwise null.
     **/
    @TargetApi(26)
    public static String getSerialNumber() {
        // On O and later getSerial needs a phone-state permission. Any failure falls through to
        // null, as do SDK levels below Gingerbread.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                return Build.getSerial();
            } catch (SecurityException ex) {
                log.error("getSerialNumber", "Cannot get Build.getSerial(). No READ_PHONE_STATE or READ_PRIVILEGED_PHONE_STATE permission granted");
            } catch (Exception ex) {
                log.error("getSerialNumber", "Cannot get Build.getSerial()", ex);
            }
        } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return android.os.Build.SERIAL;
        }

        return null;
    }

    /**
     * @param context The context of the application
     * @return A string representing the name for the marketplace region
     */
    public static String getRegionName(Context context) {
        AmazonRegion amazonRegion = AmazonRegionMarketPlace.getAmazonRegion(SharedPreferencesUtils.getStringSharedPrefValue(context, SharedPrefKey.PFM));
        // Null when the stored marketplace value maps to no region.
        return amazonRegion == null ? null : amazonRegion.getName();
    }

    /**
     * @param context context
     * @param uid     uid
     * @return true if the first running process with this uid is in foreground, otherwise return false
     */
    public static boolean isForegroundProcess(Context context, int uid) {
        ActivityManager activityManager = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> appInfoList = activityManager.getRunningAppProcesses();
        // Only the first running process with this uid is examined. A later process with the same
        // uid is never considered.
        for (ActivityManager.RunningAppProcessInfo appInfo : appInfoList) {
            if (uid != appInfo.uid) {
                continue;
            }
            if (appInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
            break;
        }
        return false;
    }

    /**
     * @param context          The context of the application
     * @param stringResourceId The id of the string resource to read
     * @return The string resource for the given id
     */
    public static String getSettings(Context context, int stringResourceId) {
        String text = context.getResources().getString(stringResourceId);
        // Resources.getString throws for an unknown id, so this log only fires for a resource that
        // exists but is empty. The empty text is still returned.
        if (StringUtils.isEmpty(text)) {
            log.error("getSettings", "Resource key not found: ", stringResourceId);
        }
        return text;
    }

    /**
     * Log.isLoggable for a tag cut to the 23 characters Android allows, so a long tag does not
     * throw.
     */
    public static boolean isSafeLoggable(String tag, int level) {
        return Log.isLoggable(tag.length() > 23 ? tag.substring(0, 23) : tag, level);
    }

    /**
     * Transpose string to simple name by removing package path
     *
     * @param str string to be parsed
     * @return simple name
     */
    public static String getSimpleNameFromClassName(String str) {

        // remove package path
        int loc = str.lastIndexOf('.');
        // The text after the last dot is kept, e.g. "com.a.B" gives "B". A name without a dot is
        // returned unchanged, and a trailing dot gives "".
        if (loc != -1 && loc <= str.length() - 1) {
            str = str.substring(loc + 1);
        }
        return str;
    }

    /**
     * Returns a sane time stamp which is not greater than current time and less than MAX_TIMESTAMP
     *
     * @param timestamp given time stamp which might be wrong
     * @return a sane time stamp
     */
    public static long getValidEventTimeStamp(long timestamp) {
        long curTime = System.currentTimeMillis();
        // Clamping to the current time runs first, so -1 comes back only when the device clock
        // itself is past MAX_TIMESTAMP. Negative values pass through unchanged.
        if (timestamp > curTime) {
            timestamp = curTime;
        }
        if (timestamp > MAX_TIMESTAMP) {
            //return invalid timestamp
            return -1;
        }
        return timestamp;
    }

    public static boolean isBlockedForReporting(BaseEvent event, AdRequestContext adRequestContext) {
        // The event is blocked only when its EligibleEvent is in the Arcus reporting blocklist.
        EligibleEvent eligibleEvent = BaseReportingHandler.getEligibleEvent(event, adRequestContext);
        List<EligibleEvent> blockedEvents = ArcusUtil.getEligibleEvents(BlackbirdArcusManagedProperty.REPORTING_BLOCKLIST);

        return blockedEvents.contains(eligibleEvent);
    }

    public static boolean isDCMFlowTurnedOff() {
        return ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getBoolean(BlackbirdArcusManagedProperty.DCM_DISABLED);
    }

    public static boolean isPirouetteEnabled(Context context, String triggeredController) {
        String allowListedVersion = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getString(BlackbirdArcusManagedProperty.MINIMUM_LAUNCHER_VERSION);
        Map<String, String> pirouettePlacementMap = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getMap(BlackbirdArcusManagedProperty.PIROUETTE_PLACEMENT_MAP);

        // All conditions must hold. If the launcher is missing, its version code is "", which
        // does not parse as a number, so the feature stays off. An empty
        // triggeredController passes as long as the placement map is non-empty.
        return !StringUtils.isEmpty(allowListedVersion) &&
                isVersionAtLeast(getApkVersionCode(context, "com.amazon.tv.launcher"), allowListedVersion) &&
                !pirouettePlacementMap.isEmpty() &&
                (StringUtils.isEmpty(triggeredController) || pirouettePlacementMap.containsKey(triggeredController));
    }

    public static boolean isVersionAtLeast(String version, String minVersion) {
        try {
            return Long.parseLong(version.trim()) >= Long.parseLong(minVersion.trim());
        } catch (NumberFormatException e) {
            log.error("isVersionAtLeast", "Error while parsing launcher version " + e.getMessage());
            return false;
        }
    }

    public static boolean isTimeStampEnabled(
            final BaseEvent baseEvent,
            final AdRequestContext adRequestContext
    ) {
        final List<FeatureEvent> allowListedEvents =
                ArcusUtil.getFeatureEvents(BlackbirdArcusManagedProperty.TIMESTAMP_REPORTING_WHITELIST);

        String adSimpleName = "";
        BlackbirdAd ad = baseEvent.getAd();
        boolean adExists = false;
        if (ad != null) {
            // With no ad, adExists stays false and the ad name stays "", so only allow-list
            // entries built the same way match.
            adSimpleName = Utils.getSimpleNameFromClassName(ad.getClass().getName());
            adExists = true;
        }

        FeatureEvent featureEvent =
                new FeatureEvent(Utils.getSimpleNameFromClassName(adRequestContext.getClass().getName()), adExists, adSimpleName);

        return allowListedEvents.contains(featureEvent);
    }

    public static boolean isMinervaFeatureOn() {
        // The Arcus property is a turn-off switch, so it is negated to report whether the feature
        // is on.
        return !ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getBoolean(BlackbirdArcusManagedProperty.MINERVA_FEATURE_TURN_OFF);
    }

    public static boolean isMetricOnMinervaDenyList(String metricName) {
        Set<String> minervaDenyList = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getSet(BlackbirdArcusManagedProperty.MINERVA_METRICS_DENY_LIST);
        // The name is lowercased before lookup, so deny-list entries only match if stored in
        // lowercase. A null metricName throws here.
        return minervaDenyList.contains(metricName.toLowerCase());
    }

    public static boolean toggleMinervaDenyToAllowList() {
        return ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getBoolean(BlackbirdArcusManagedProperty.MINERVA_TOGGLE_DENY_TO_ALLOW_LIST);
    }

    public static boolean isMinervaTurnedOnForAll() {
        return ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getBoolean(BlackbirdArcusManagedProperty.MINERVA_SHOULD_TURN_ON_ALL_METRICS);
    }

    private static int getMinervaSamplingRateForAllMetrics() {
        return ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getInteger(BlackbirdArcusManagedProperty.MINERVA_SAMPLING_RATE_FOR_ALL_METRICS);
    }

    private static int getMinervaSamplingRateForMetric (String metricName) {
        Map<String, Integer> metricsWithSamplingRateMap = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getMap(
                BlackbirdArcusManagedProperty.MINERVA_METRICS_SAMPLING_ALLOW_LIST_WITH_SAMPLING_RATE
        );

        // Lookup is by exact name, with no lowercasing, unlike the deny-list check.
        if (metricsWithSamplingRateMap.containsKey(metricName)) {
            return metricsWithSamplingRateMap.get(metricName);
        }

        return -1;
    }

    private static boolean isMinervaSamplingEnabledForAllMetrics() {
        return ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getBoolean(BlackbirdArcusManagedProperty.MINERVA_SAMPLING_ENABLE_FOR_ALL_METRICS);
    }

    private static boolean isMinervaSamplingEnabledForSpecificMetrics() {
        return ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getBoolean(BlackbirdArcusManagedProperty.MINERVA_SAMPLING_ENABLE_FOR_SPECIFIC_METRICS);
    }

    /**
     * Return the sampling rate for a given metricName
     * Return -1 when flow is disabled
     */
    public static int getMinervaSamplingRate(String metricName) {
        // The all-metrics flag wins over the per-metric flag. A result of -1 means sampling is
        // off, or the metric is not in the per-metric map.
        if (isMinervaSamplingEnabledForAllMetrics()) return getMinervaSamplingRateForAllMetrics();
        if (isMinervaSamplingEnabledForSpecificMetrics()) return getMinervaSamplingRateForMetric(metricName);
        return -1;
    }

    public static boolean isMultiCreativeVariantsEnabledInArcus() {
        return ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getBoolean(BlackbirdArcusManagedProperty.ENABLE_MULTIPLE_CREATIVE_VARIANTS_ADS);
    }

    private static boolean shouldReportCreativeVariantImpression() {
        return ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getBoolean(BlackbirdArcusManagedProperty.REPORT_CREATIVE_VARIANT_IMPRESSION);
    }

    private static String getMinLauncherVersionForPowderMetricFlow() {
        return ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getString(BlackbirdArcusManagedProperty.MIN_LAUNCHER_VERSION_FOR_POWDER_METRIC_FLOW);
    }

    /**
     * Decides whether the passed event should be reported to the legacy downstream services.
     * Defaults to true unless the event's additional info says otherwise.
     *
     * @param baseEvent event.
     * @param context   context
     * @return boolean whether to report to legacy services or not.
     */
    public static boolean shouldReportToDownstreamService(BaseEvent baseEvent, Context context) {
        String version = getApkVersionCode(context, "com.amazon.tv.launcher");
        String minLauncherVersionForPowderMetricFlow = getMinLauncherVersionForPowderMetricFlow();

        try {
            // Both versions must parse as longs. A missing launcher makes getApkVersionCode return
            // "", which throws NumberFormatException and yields true. A launcher older than the
            // minimum also yields true without reading the event.
            if (Long.parseLong(version) >= Long.parseLong(minLauncherVersionForPowderMetricFlow)) {
                final String additionalInfoString = baseEvent.getAdditionalInfo();
                if (!Strings.isNullOrEmpty(additionalInfoString)) {
                    JSONObject additionalInfo = new JSONObject(additionalInfoString);
                    Boolean downstreamInfoFromDSMap;

                    // JSONObject.getBoolean throws JSONException when the key is absent or not
                    // boolean-like, and that is caught as true. Only an explicit false suppresses
                    // downstream reporting.
                    downstreamInfoFromDSMap = additionalInfo.getBoolean(REPORT_TO_DOWNSTREAM_KEY);

                    return downstreamInfoFromDSMap != null ? downstreamInfoFromDSMap : true;
                }
            }
            return true;
        } catch (NumberFormatException e) {
            log.error("shouldReportToDownstreamService", "Error while parsing launcher version " + e.getMessage());
            return true;
        } catch (JSONException e) {
            log.error("shouldReportToDownstreamService", "error while parsing additionalInfo: " +  e.getMessage());
            return true;
        }
    }

    public static boolean shouldProceedReporting(BaseEvent baseEvent, Context context) {
        // Impression events always proceed, even when the downstream check says no.
        // Creative-variant impressions proceed only while their Arcus flag is on.
        return shouldReportToDownstreamService(baseEvent, context)
                || baseEvent instanceof ImpressionReportEvent
                || (baseEvent instanceof CreativeVariantImpReportEvent && shouldReportCreativeVariantImpression());
    }

    public static boolean isFTVEDevice(Context context) {
        // A legacy FTVE device short-circuits. Otherwise both system features must be present.
        if (DeviceType.isLegacyFTVEDevice()) {
            return true;
        }

        final PackageManager packageManager = context.getPackageManager();
        final boolean isFireOSDevice = packageManager.hasSystemFeature(FIREOS_SDK_AMAZON_PACKAGE_MANAGER);
        final boolean isFTVE = packageManager.hasSystemFeature("com.amazon.hardware.tv_screen");

        return isFireOSDevice && isFTVE;
    }

    public static String getNameForUid(Context context, int uid) {
        return context.getPackageManager().getNameForUid(uid);
    }

    public static boolean isValidOOBEEvent(Context context, BaseEvent event) {
        String placementName = "";
        Boolean isReady = true;
        final Boolean powerManagerFlowEnabled = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getBoolean(BlackbirdArcusManagedProperty.POWER_MANAGER_FLOW_ENABLED);

        // With the power-manager flow on, a non-interactive device makes the event invalid
        // whatever its placement. With the flow off, readiness is always true.
        if (powerManagerFlowEnabled) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            isReady = powerManager.isInteractive();
        }

        if (event != null  && event.getAd() != null && event.getAd().getPlacementName() != null) {
            placementName = event.getAd().getPlacementName();
        }

        // Unlike the screen-saver check, this is a prefix match on the whole placement name.
        // Without an ad or placement the name stays "" and the result is false.
        return placementName.startsWith(AdPlacementNames.OOBE_PLACEMENT_NAME.toString()) && isReady;
    }

    // screen saver event placement name pattern is screensaver.<appName> or
    // screensaver.<appName>.<customUUID> while screensaver status is ON
    public static boolean isValidScreenSaverEvent(Context context, BaseEvent event) {
        String placementName = "";
        Boolean isReady = true;
        final Boolean powerManagerFlowEnabled = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getBoolean(BlackbirdArcusManagedProperty.POWER_MANAGER_FLOW_ENABLED);

        if (powerManagerFlowEnabled) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            isReady = powerManager.isInteractive();
        }

        if (event != null  && event.getAd() != null && event.getAd().getPlacementName() != null) {
            placementName = event.getAd().getPlacementName();
            if (placementName != null && !placementName.isEmpty()) {
                // The name is split on the first dot, so "screensaver.app" and
                // "screensaver.app.id" both reduce to "screensaver". A name made only of dots
                // splits to an empty array and is left as is, so it never matches.
                String[] payloads = placementName.split("\\.");
                if (payloads.length > 0) {
                    placementName = payloads[0]; // get the first payload before dot (.)
                }
            } else {
                placementName = "";
            }
        }

        return placementName.equals(AdPlacementNames.SCREENSAVER_PLACEMENT_NAME.toString()) && isReady;
    }

    private static Set<String> getFTVESleepPeriodicRefreshFOSVersionAllowlist() {
        return ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getSet(BlackbirdArcusManagedProperty.SHOULD_ENABLE_FTVE_SLEEP_PERIODIC_REFRESH_FOS_VERSIONS);
    }

    public static FireOS getFireOSVersion() {
        final int sdkInt = Build.VERSION.SDK_INT;
        // Matches on exact SDK level, and the first enum constant with that level wins. Any
        // unlisted level maps to UNKNOWN.
        for (final FireOS fireOS : FireOS.values()) {
            if (sdkInt == fireOS.getSdkInt()) {
                return fireOS;
            }
        }
        return FireOS.UNKNOWN;
    }

    private static boolean shouldToggleFTVESleepPeriodicRefreshAllowlistToDenylist() {
        return ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getBoolean(BlackbirdArcusManagedProperty.SHOULD_TOGGLE_FTVE_SLEEP_PERIODIC_REFRESH_FOS_VERSIONS_ALLOWLIST_TO_DENYLIST);
    }

    public static boolean shouldDeviceBeExcludedFromSleepPeriodicSync(Context context) {
        // A power-restricted build model is excluded before any FTVE or Fire OS check.
        if (ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getSet(BlackbirdArcusManagedProperty.POWER_RESTRICTED_DEVICE_BUILD_MODELS).contains(Build.MODEL)) return true;

        if (isFTVEDevice(context)) {
            boolean isFTVFOSVersionInAllowList = getFTVESleepPeriodicRefreshFOSVersionAllowlist().contains(getFireOSVersion().getVersion());
            // The toggle flips the list's meaning. For example, with the version listed, toggle
            // off gives false (not excluded) and toggle on gives true. Non-FTVE devices are never
            // excluded past this point.
            if (shouldToggleFTVESleepPeriodicRefreshAllowlistToDenylist()) {
                // contains FOS version in allowlist blocks FTV device from Sleep Mode Periodic Refresh
                return isFTVFOSVersionInAllowList;
            } else {
                // !contains FOS version in allowlist allows FTV device to Sleep Mode Periodic Refresh
                return !isFTVFOSVersionInAllowList;
            }
        }
        return false;
    }

    public static MetricsRecorder getPmetUtil() {
        // The Arcus flag chooses between the Minerva and plain PmetUtil recorder on every call.
        return ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getBoolean(BlackbirdArcusManagedProperty.MINERVA_SHOULD_TURN_ON_PMET_UTIL)
                ? PmetUtilImplMinerva.getInstance() : PmetUtilImpl.getInstance();
    }

    /**
     * @return what the power manager thinks about OFF/ON of Screen State
     **/
    public static String getPowerManagerState(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager.isInteractive()) {
            return SCREEN_ON;
        }
        return SCREEN_OFF;
    }

    /**
     * Interface to read blackbird show debug logs flag
     *
     * @return true if debug logs are enabled in Arcus or this is not a user build
     */
    public static boolean showDebugLogs() {
        // Non-user builds always show debug logs, whatever the Arcus flag says.
        return ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getBoolean(BlackbirdArcusManagedProperty.ENABLE_DEBUG_LOGS) || !Logger.isUserBuild();
    }

    public static long getLastDBCleanTime(Context context) {
        try {
            SharedPreferences pref = context.getSharedPreferences("com.amazon.kso.blackbird.DB_CLEANUP", Context.MODE_PRIVATE);
            // A result of 0 means no clean-up time was stored or reading failed. The debug line
            // prints 0 instead of a date in that case.
            Long lastDBCleanTime = pref.getLong("lastDBCleanTime", 0L);
            log.debug("getLastDBCleanTime", "Last DB Clean up Time: " + (lastDBCleanTime != 0L ? convertMillisToDate(lastDBCleanTime, "MM/dd/yyyy hh:mm:ss a") : 0));
            return lastDBCleanTime;
        } catch (Exception e) {
            log.warn("getLastDBCleanTime", "Failed to get last database clean time. error: " + e.getMessage(), e);
            return 0L;
        }
    }

    public static void setLastDBCleanTime(Context context, long timeStamp) {
        try {
            SharedPreferences sharedPreference = context.getSharedPreferences("com.amazon.kso.blackbird.DB_CLEANUP", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreference.edit();
            editor.putLong("lastDBCleanTime", timeStamp);
            // apply writes to disk asynchronously, but later reads through the same preferences
            // see the new value at once.
            editor.apply();
            log.debug("setLastDBCleanTime", "Last DB Clean up Time: " + convertMillisToDate(timeStamp, "MM/dd/yyyy hh:mm:ss a"));
        } catch (Exception e) {
            log.warn("setLastDBCleanTime", "Failed to set last db clean time. Error: " + e.getMessage(), e);
        }
    }

    /**
     * strict mode policy for app process to help developers detecting potential issues.
     * By default, it will be disabled in Release build.
     */
    public static void setStrictMode(final String tag) {
        boolean isReleasedBuild = Logger.isUserBuild();

        // Applies only to non-user builds. Violations are logged, not fatal. The thread policy
        // covers only the calling thread.
        if (!isReleasedBuild) {
            log.debug(tag, "Setting development StrictMode values");
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());

            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects()
                    .detectLeakedClosableObjects()
                    .detectLeakedRegistrationObjects()
                    .penaltyLog()
                    .build());
        }
    }
}
