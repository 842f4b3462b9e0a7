package com.amazon.kso.blackbird.jsEventsTracking;

import amazon.device.BuildInfo;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.amazon.kindle.kso.metrics.thirdpartytracking.DeviceAttributes;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.sis.SisManager;
import com.amazon.kso.blackbird.util.AmazonRegion;
import com.amazon.kso.blackbird.util.AmazonRegionMarketPlace;
import com.amazon.kso.blackbird.util.DeviceSettingsUtil;
import com.amazon.kso.blackbird.util.SharedPrefKey;
import com.amazon.kso.blackbird.util.SharedPreferencesUtils;
import com.amazon.kso.blackbird.util.Utils;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.util.Locale;

/**
 * Device attributes utils class.
 */
public class DeviceAttributesImpl implements DeviceAttributes {
    // App version key
    private static final String APP_VERSION = "app_version";

    // Locale country key/value
    private static final String LOCALE_COUNTRY = "locale_country";

    // Locale language key/value
    private static final String LOCALE_LANGUAGE = "locale_language";

    // Launcher apk version key
    private static final String LAUNCHER_APK_VERSION = "launcher_apk_version";

    // Is debug build key
    private static final String IS_DEBUG_BUILD = "is_debug_build";

    // PFM key
    private static final String PFM = "pfm";

    // Region key
    private static final String REGION = "region";

    // SIS Device Id key
    private static final String SIS_DEVICE_ID = "sis_device_id";

    // Advertising ID key
    private static final String ADVERTISING_ID_KEY = "advertising_id";
    // Android ID key
    private static final String ANDROID_ID_KEY = "android_id";
    // User agent key
    private static final String USER_AGENT_KEY = "user_agent";
    // Display size key
    private static final String DISPLAY_SIZE_KEY = "display_size";
    // Limit ad tracking key
    private static final String LIMIT_AD_TRACKING_KEY = "limit_ad_tracking";
    // Product build key
    private static final String PRODUCT_BUILD_KEY = "product_build";
    // Product make key
    private static final String PRODUCT_MAKE_KEY = "product_make";
    // Product model key
    private static final String PRODUCT_MODEL_KEY = "product_model";
    // Device family key
    private static final String DEVICE_FAMILY_KEY = "device_family";

    /**
     * Used only when the "http.agent" system property is not set.
     */
    private static final String DEFAULT_USER_AGENT = "FireTV";
    private static final String DEVICE_FAMILY = "FireTV";

    private Context mContext;

    /**
     * Constructor.
     *
     * @param context context used to access system services and preferences
     */
    public DeviceAttributesImpl(final Context context) {
        mContext = context;
    }

    /**
     * Pixel size of the default display as "WIDTHxHEIGHT", for example "1920x1080".
     */
    private String getDisplaySize() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(displayMetrics);
        return String.format("%sx%s", displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    /**
     * Null when the marketplace maps to no region.
     */
    private String getRegion(String pfm) {
        AmazonRegion amazonRegion = AmazonRegionMarketPlace.getAmazonRegion(pfm);
        return amazonRegion != null ? amazonRegion.getName() : null;
    }

    private String getUserAgent() {
        return System.getProperty("http.agent", DEFAULT_USER_AGENT);
    }

    /**
     * Every value must be non-null. Guava's ImmutableMap throws NullPointerException on a null
     * value, so a null pref or id would fail the whole call; a null region is sent as "".
     */
    @Override
    public ImmutableMap<String, Object> getDeviceSpecificData() {
        // Keys must stay distinct, because build() throws IllegalArgumentException on a duplicate
        // key. The PFM pref is read twice, once raw and once mapped to a region name.
        return ImmutableMap.<String, Object>builder()
                .put(ADVERTISING_ID_KEY,
                        DeviceSettingsUtil.getAdvertisingIdForUser(mContext))
                .put(ANDROID_ID_KEY,
                        DeviceSettingsUtil.getAndroidIdForUser(mContext))
                .put(USER_AGENT_KEY, getUserAgent())
                .put(DISPLAY_SIZE_KEY, getDisplaySize())
                .put(LIMIT_AD_TRACKING_KEY,
                        DeviceSettingsUtil.getOptOutStatusForUser(mContext))
                .put(PRODUCT_BUILD_KEY, BuildInfo.ID)
                .put(PRODUCT_MAKE_KEY, BuildInfo.MANUFACTURER)
                .put(PRODUCT_MODEL_KEY, BuildInfo.MODEL)
                .put(DEVICE_FAMILY_KEY, DEVICE_FAMILY)
                .put(IS_DEBUG_BUILD, !Logger.isUserBuild())
                .put(SIS_DEVICE_ID, SisManager.getSisDeviceId(mContext))
                .put(APP_VERSION, Utils.getsAppVersionName(mContext))
                .put(LOCALE_COUNTRY, Locale.getDefault().getCountry())
                .put(LOCALE_LANGUAGE, Locale.getDefault().getLanguage())
                .put(LAUNCHER_APK_VERSION, Utils.getApkVersionCode(mContext, "com.amazon.tv.launcher"))
                .put(PFM,
                        SharedPreferencesUtils.getStringSharedPrefValue(mContext,
                                SharedPrefKey.PFM))
                .put(REGION,
                        Strings.nullToEmpty(getRegion(
                                SharedPreferencesUtils.getStringSharedPrefValue(mContext,
                                        SharedPrefKey.PFM)))).build();
    }
}
