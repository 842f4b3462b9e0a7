/*
 * Builds the headers and body for ad requests, and the DeviceAttributes snapshot that describes
 * this device. initialize reads the app, APK, OS, protocol and launcher versions and the partner
 * ID into static fields, which addAviaryHeaders and createDeviceAttributes then read;
 * createDeviceAttributes calls initialize itself, addAviaryHeaders does not. generateAdRequestBody
 * serializes the ad request and, when the PFM or COR is on a remotely managed allowlist, splices a
 * userExtension.gdpr object with the stored consent strings into the JSON. Counters in two metric
 * systems record each outcome unless skipMetric has been called, and package-level setters
 * overwrite the cached statics directly.
 */
package com.amazon.kso.blackbird.http;

import android.content.Context;
import android.os.Build;

import com.amazon.kso.blackbird.R;
import com.amazon.kso.blackbird.account.AmazonAccountInfo;
import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;
import com.amazon.kso.blackbird.clientConfigs.DeviceAttributes;
import com.amazon.kso.blackbird.json.BlackbirdJsonProcessor;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.metrics.Metrics;
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;
import com.amazon.kso.blackbird.parentalControl.ParentalControlManager;
import com.amazon.kso.blackbird.service.AdRequestData;
import com.amazon.kso.blackbird.service.DevicePartnerIdManager;
import com.amazon.kso.blackbird.sis.SisManager;
import com.amazon.kso.blackbird.util.DeviceSettingsUtil;
import com.amazon.kso.blackbird.util.SharedPrefKey;
import com.amazon.kso.blackbird.util.SharedPreferencesUtils;
import com.amazon.kso.blackbird.util.Utils;
import com.amazon.minerva.client.api.Predefined;
import com.google.common.hash.Hashing;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AviaryHttpUtils {
    private static final Logger log = new Logger("kso.AviaryHttpUtils");

    static final String ACCEPT_LANGUAGE                         = "x-amzn-accept-language";
    static final String BLACKBIRD_APP_VERSION_HEADER            = "x-amzn-blackbird-app-version";
    static final String BLACKBIRD_APK_VERSION_HEADER            = "x-amzn-blackbird-apk-version";
    static final String BLACKBIRD_OS_VERSION_HEADER             = "x-amzn-blackbird-os-version";
    static final String DT_PROTOCOL_VERSION_HEADER              = "x-amzn-dadettransponder-protocol-version";
    static final String LAUNCHER_APK_VERSION                    = "x-amzn-launcher-apk-version";
    static final String DT_ISTEST_HEADER                        = "x-amzn-dadettransponder-istest";
    static final String BLACKBIRD_DEVICE_SERIAL_NUMBER          = "x-amzn-blackbird-device-serial-number";
    static final String BLACKBIRD_DEVICE_TYPE                   = "x-amzn-blackbird-device-type";
    static final String BLACKBIRD_REFRESH_STRATEGY              = "x-amzn-blackbird-refresh-strategy";
    static final String BLACKBIRD_COR_HEADER                    = "x-amzn-blackbird-cor";
    static final String BLACKBIRD_PFM_HEADER                    = "x-amzn-blackbird-pfm";
    static final String GDPR                                    = "gdpr";
    static final String IS_PIROUETTE_ENABLED                    = "x-amzn-blackbird-pirouette-enabled";
    static final String COMPETITIVE_SEPARATION_PAGE_REQUEST_ID  = "x-amzn-blackbird-pr-id";
    static final String DEVICE_PARTNER_ID_HEADER                = "x-amzn-naatyam-partner-id";
    static final String DIRECTED_ID                             = "x-amzn-blackbird-directed-id";
    static final String PCON_STATE                              = "x-amzn-blackbird-pcon-state";
    static final String PCON_VIEWING_RESTRICTIONS               = "x-amzn-blackbird-pcon-viewing-restrictions";
    static final String BLACKBIRD_SCREEN_STATE                  = "x-amzn-blackbird-screen-state";

    /**
     * Used both as the JSON member separator when splicing the GDPR section into the body and as
     * the separator in the fallback app version string built by initialize.
     */
    static final String BODY_DELIMITER = ",";

    // Keys of the GDPR section appended to the request body.
    static final String COOKIE_CONSENT_ENABLED = "e";
    static final String AVL_IN_AVIARY_REQUEST = "avl";
    static final String CMP_DIALED_UP = "cmpDialedUp";
    static final String GVL_IN_AVIARY_REQUEST = "c";
    static final String COOKIE_CONSENT_GLOBAL = "cookieConsentGlobal";
    /**
     * Together with COOKIE_CONSENT_ENABLED_CONSTANT_VALUE, a fixed value written into every gdpr
     * section whatever the stored consent is.
     */
    static final Boolean CMP_DIALED_UP_DEFAULT_VALUE = true;
    static final int COOKIE_CONSENT_ENABLED_CONSTANT_VALUE = 1;
    static final String BLACKBIRD_IDFA_HEADER = "x-amzn-blackbird-idfa";
    static final String BLACKBIRD_OO_HEADER = "x-amzn-blackbird-opt-out";
    static final String BLACKBIRD_SHA1_UDID_HEADER = "x-amzn-blackbird-sha1-udid";
    static final String BLACKBIRD_SIS_DEVICE_ID_HEADER = "x-amzn-blackbird-sis-device-id";
    static final String USER_EXTENSION = "userExtension";

    private static final String OS_VERSION_DELIMITER = "_";

    /**
     * Filled by initializeCookieConsent on each createDeviceAttributes call and read only when
     * building DeviceAttributes; the request body path reads preferences directly instead.
     */
    private static Boolean sCookieConsentApplies;
    private static String sCookieConsentAVL;
    private static String sCookieConsentGVL;
    /**
     * Version, user agent and partner ID caches filled by initialize or on first use, shared by
     * every caller in the process.
     */
    private static String sAppVersionValue;
    private static String sApkVersionValue;
    private static String sOsVersionValue;
    private static String sProtocolVersionValue;
    private static String sUserAgent;
    private static String sLauncherApkVersion;
    private static String sDevicePartnerId;
    /**
     * initialize skips its work only while this is true and sOsVersionValue is non-null, so
     * clearing either one forces a full reload.
     */
    private static boolean isInitialized = false;

    // When set, the cookie consent metrics are not recorded.
    private static boolean skipMetric = false;

    /**
     * Reads the cached version fields without calling initialize, so initialize or
     * createDeviceAttributes must have run first. addRequestProperty appends rather than replaces,
     * so calling this twice on one connection duplicates every header; it must also run before the
     * connection is opened.
     */
    public static void addAviaryHeaders(final HttpURLConnection httpURLConnection, final AmazonAccountInfo accountInfo,
                                        final Context context, final String refreshStrategy,
                                        final boolean eligibleForPirouette) {
        httpURLConnection.addRequestProperty(ACCEPT_LANGUAGE, getLanguageHeaderValue());

        httpURLConnection.addRequestProperty(BLACKBIRD_APP_VERSION_HEADER, sAppVersionValue);
        httpURLConnection.addRequestProperty(BLACKBIRD_APK_VERSION_HEADER, sApkVersionValue);
        httpURLConnection.addRequestProperty(BLACKBIRD_OS_VERSION_HEADER, sOsVersionValue);
        httpURLConnection.addRequestProperty(DT_PROTOCOL_VERSION_HEADER, sProtocolVersionValue);
        httpURLConnection.addRequestProperty(BLACKBIRD_COR_HEADER, accountInfo.getCor());
        httpURLConnection.addRequestProperty(BLACKBIRD_PFM_HEADER, accountInfo.getPfm());
        httpURLConnection.addRequestProperty(LAUNCHER_APK_VERSION, sLauncherApkVersion);

        httpURLConnection.addRequestProperty(BLACKBIRD_DEVICE_SERIAL_NUMBER, Utils.getSerialNumber());
        httpURLConnection.addRequestProperty(BLACKBIRD_DEVICE_TYPE, Build.MODEL);
        httpURLConnection.addRequestProperty(BLACKBIRD_REFRESH_STRATEGY, refreshStrategy);
        httpURLConnection.addRequestProperty(IS_PIROUETTE_ENABLED, String.valueOf(eligibleForPirouette));
        httpURLConnection.addRequestProperty(DEVICE_PARTNER_ID_HEADER, getDevicePartnerId(context));
        httpURLConnection.addRequestProperty(DIRECTED_ID, accountInfo.getAccount());

        populateSisHeaders(httpURLConnection, context);
        populatePconHeaders(httpURLConnection, context);
    }

    /**
     * Splices a GDPR section into a serialized JSON object by cutting off the body's last
     * character and appending a comma plus the new object minus its opening brace. Example: body
     * {"a":1} becomes {"a":1,"userExtension":{"gdpr":{...}}}; key order inside gdpr is whatever
     * JSONObject produces. The body must be a non-empty JSON object ending in its closing brace,
     * and text is converted with the platform default charset both ways. Returns null on
     * JSONException, and the caller then sends the original body.
     */
    private static byte[] appendCookieConsentToRequestBody(final byte[] requestBodyInByte,
                                                            final String PFM,
                                                            final String COR,
                                                            final String AVL,
                                                            final String GVL,
                                                            final String cookieConsentGlobal) {
        try {
            String requestBodyStr =  new String(requestBodyInByte);
            JSONObject requestBodyJsonObject = new JSONObject();
            JSONObject userExtension = new JSONObject();
            JSONObject gdpr = new JSONObject();
            gdpr.put(COOKIE_CONSENT_ENABLED, COOKIE_CONSENT_ENABLED_CONSTANT_VALUE);
            gdpr.put(GVL_IN_AVIARY_REQUEST, GVL);
            gdpr.put(AVL_IN_AVIARY_REQUEST, AVL);
            gdpr.put(CMP_DIALED_UP, CMP_DIALED_UP_DEFAULT_VALUE);
            gdpr.put(COOKIE_CONSENT_GLOBAL, cookieConsentGlobal);
            userExtension.put(GDPR, gdpr);
            requestBodyJsonObject.put(USER_EXTENSION, userExtension);

            // substring(0, length - 1) drops the closing brace so the body's members and the
            // userExtension member share one object; an empty body would throw here, which is why
            // the caller checks the length first.
            requestBodyStr = requestBodyStr.substring(0, requestBodyStr.length() - 1) +
                    BODY_DELIMITER + requestBodyJsonObject.toString().substring(1);

            // An empty AVL or GVL is still appended; these counters only flag that case, and an
            // empty string fails isEmpty only when something was stored.
            if (AVL.isEmpty() && !skipMetric) {
                Metrics.getMetrics().recordCounterMetric(
                        BlackbirdMetrics.Blackbird.getMetricWithFields(
                                BlackbirdMetrics.Blackbird.APPEND_EMPTY_AVL_TO_AVIARY_REQUEST_BODY,
                                PFM, COR),1);
                MinervaMetrics.getMetrics().recordCounterMetric(
                        MinervaBlackbirdMetrics.getMetricsWithDimensions(
                                MinervaBlackbirdMetrics.APPEND_EMPTY_AVL_TO_AVIARY_REQUEST_BODY.getMetricDef(),
                                new HashSet<Predefined>(){{
                                    add(Predefined.MARKETPLACE_ID);
                                    add(Predefined.COUNTRY_OF_RESIDENCE);
                                }}));
            }

            if (GVL.isEmpty() && !skipMetric) {
                Metrics.getMetrics().recordCounterMetric(
                        BlackbirdMetrics.Blackbird.getMetricWithFields(
                                BlackbirdMetrics.Blackbird.APPEND_EMPTY_GVL_TO_AVIARY_REQUEST_BODY,
                                PFM, COR),1);
                MinervaMetrics.getMetrics().recordCounterMetric(
                        MinervaBlackbirdMetrics.getMetricsWithDimensions(
                                MinervaBlackbirdMetrics.APPEND_EMPTY_GVL_TO_AVIARY_REQUEST_BODY.getMetricDef(),
                                new HashSet<Predefined>(){{
                                    add(Predefined.MARKETPLACE_ID);
                                    add(Predefined.COUNTRY_OF_RESIDENCE);
                                }}));
            }
            return requestBodyStr.getBytes();
        } catch (final JSONException exception) {
            log.error("appendCookieConsentToRequestBody", exception.getMessage());
        }
        return null;
    }

    /**
     * Each request should have unique coralId.
     */
    public static String assignCoralId(final HttpURLConnection httpURLConnection) {
        String coralId = UUID.randomUUID().toString();

        httpURLConnection.addRequestProperty("x-amzn-RequestId", coralId);

        return coralId;
    }

    /**
     * Convenience overload that takes COR, PFM and directed ID from the account info and delegates
     * to the overload below.
     */
    public static DeviceAttributes createDeviceAttributes(final Context context,
                                                          final AmazonAccountInfo accountInfo) {
        return createDeviceAttributes(
                context,
                accountInfo.getCor(),
                accountInfo.getPfm(),
                accountInfo.getAccount());
    }
    public static DeviceAttributes createDeviceAttributes(final Context context,
                                                          final String cor,
                                                          final String pfm,
                                                          final String directedId) {
        // initialize returns early once the cache is filled, but cookie consent is reloaded on
        // every call, so changes from CookieConsentManager show up in the next snapshot.
        initialize(context);

        // Refresh the cookie consent values from the shared preferences.
        initializeCookieConsent(context, pfm, cor);

        // Mixes cached values (versions, partner ID) with live reads (SIS ID, advertising ID,
        // opt-out, parental controls, locale, time zone), so only the live fields can change
        // between calls after initialization.
        return DeviceAttributes.builder()
                .deviceType(Build.MODEL)
                .appVersion(sAppVersionValue)
                .apkVersion(sApkVersionValue)
                .launcherVersion(sLauncherApkVersion)
                .osVersion(sOsVersionValue)
                .acceptLanguage(getLanguageHeaderValue())
                .sisId(SisManager.getSisDeviceId(context))
                .idfa(DeviceSettingsUtil.getAdvertisingIdForUser(context))
                .optOut(DeviceSettingsUtil.getOptOutStatusForUser(context))
                .dsn(Utils.getSerialNumber())
                .sha1UDID(Hashing.sha1().hashString(DeviceSettingsUtil.getAndroidIdForUser(context), StandardCharsets.UTF_8).toString())
                .userAgent(getUserAgent())
                .deviceLocalTime(TimeZone.getDefault().getID())
                .cor(cor)
                .pfm(pfm)
                .devicePartnerId(sDevicePartnerId)
                .directedId(directedId)
                .pconState(String.valueOf(DeviceSettingsUtil.getParentalControlState(context)))
                .pconViewingRestrictions(ParentalControlManager.getViewingRestrictions(context))
                .avl(sCookieConsentAVL)
                .cookieConsentApplies(sCookieConsentApplies)
                .gvl(sCookieConsentGVL)
                .build();
    }

    /**
     * If serialization fails, requestBody stays a zero-length array, the length check skips the
     * append, the not-appended counter is recorded and the empty array is returned.
     */
    public static byte[] generateAdRequestBody(final AdRequestData adRequestData, final Context context, AmazonAccountInfo amazonAccountInfo) {
        byte[] requestBody = new byte[0];
        try {
            requestBody = BlackbirdJsonProcessor.writeJson(adRequestData);
        } catch (final IOException exception) {
            log.error("generateRequestBody", exception.getMessage());
        }

        // Append cookie consent info
        final String PFM = amazonAccountInfo.getPfm();
        final String COR = amazonAccountInfo.getCor();
        // The allowlist check comes first, so consent strings are read from preferences only for
        // allowed PFM or COR values.
        if (isCookieConsentEnabled(PFM, COR) && requestBody.length > 0) {
            final String AVL = SharedPreferencesUtils
                    .getStringSharedPrefValue(context, SharedPrefKey.COOKIE_CONSENT_AVL_String);
            final String GVL = SharedPreferencesUtils
                    .getStringSharedPrefValue(context, SharedPrefKey.COOKIE_CONSENT_GVL_String);
            final String cookieConsentGlobal = SharedPreferencesUtils
                    .getStringSharedPrefValue(context, SharedPrefKey.COOKIE_CONSENT_GLOBAL);
            byte[] requestBodyWithGdpr = appendCookieConsentToRequestBody(requestBody, PFM, COR, AVL, GVL,
                    cookieConsentGlobal);
            // A null result means the JSON build failed; control falls through to the not-appended
            // branch and the unmodified body.
            if (requestBodyWithGdpr != null) {
                if (!skipMetric) {
                    Metrics.getMetrics().recordCounterMetric(
                            BlackbirdMetrics.Blackbird.getMetricWithFields(
                                    BlackbirdMetrics.Blackbird.APPEND_GDPR_INFO_TO_AVIARY_REQUEST_BODY,
                                    PFM, COR), 1);
                    MinervaMetrics.getMetrics().recordCounterMetric(
                            MinervaBlackbirdMetrics.getMetricsWithDimensions(
                                    MinervaBlackbirdMetrics.APPEND_GDPR_INFO_TO_AVIARY_REQUEST_BODY.getMetricDef(),
                                    new HashSet<Predefined>(){{
                                        add(Predefined.MARKETPLACE_ID);
                                        add(Predefined.COUNTRY_OF_RESIDENCE);
                                    }}));
                }
                return requestBodyWithGdpr;
            }
        }

        // Reached when cookie consent is not enabled, the body is empty or the append failed.
        if (!skipMetric) {
            Metrics.getMetrics().recordCounterMetric(
                    BlackbirdMetrics.Blackbird.getMetricWithFields(
                            BlackbirdMetrics.Blackbird.GDPR_INFO_NOT_APPENDED_TO_AVIARY_REQUEST_BODY,
                            PFM, COR), 1);
            MinervaMetrics.getMetrics().recordCounterMetric(
                    MinervaBlackbirdMetrics.getMetricsWithDimensions(
                            MinervaBlackbirdMetrics.GDPR_INFO_NOT_APPENDED_TO_AVIARY_REQUEST_BODY.getMetricDef(),
                            new HashSet<Predefined>(){{
                                add(Predefined.MARKETPLACE_ID);
                                add(Predefined.COUNTRY_OF_RESIDENCE);
                            }}));
        }

        return requestBody;
    }

    private static String getDevicePartnerId(Context context) {
        return DevicePartnerIdManager.getInstance(context).getPartnerId();
    }

    public static String getLanguageHeaderValue() {
        return Locale.getDefault().toLanguageTag();
    }

    /**
     * Returns the OS version, taken from the last part of the incremental build version and kept once read.
     * @return A String variable represents the os version
     */
    public static String getOSVersion() {
        // Cached once non-blank; a blank value, for example after setsOsVersionValue with an empty
        // string, makes the next call read the build again.
        if (StringUtils.isBlank(sOsVersionValue)) {
            final String osVersion = Build.VERSION.INCREMENTAL;
            // Keeps the text after the last underscore of the incremental build version, for
            // example a_b_123 gives 123; without an underscore the whole string is kept.
            final String[] sOsVersionValueArray = osVersion.split(OS_VERSION_DELIMITER);
            sOsVersionValue = sOsVersionValueArray[sOsVersionValueArray.length - 1];
        }
        return sOsVersionValue;
    }

    public static String getUserAgent() {
        // Read once from the http.agent system property, with an empty string when the property is
        // unset; later changes to the property are not picked up.
        if (sUserAgent == null) {
            sUserAgent = System.getProperty("http.agent", StringUtils.EMPTY);
        }
        return sUserAgent;
    }

    public static synchronized void initialize(final Context context) {
        // Both conditions are needed to skip; setIsInitializedAndOsVersion(false, ...) or a null
        // OS version causes a full re-read.
        if (isInitialized && sOsVersionValue != null) {
            return;
        }

        final String packageVersion = Utils.getsAppVersionName(context);

        // StringUtils.split returns null for a null version name and an empty array for an empty
        // one, and both fall to the else branch. For 1.2.3-abc the APK version becomes 1.2.3 and
        // the app version the literal dynamic.
        final String[] packageVersionSplit = StringUtils.split(packageVersion, "-");
        if (packageVersionSplit != null && packageVersionSplit.length > 0) {
            sAppVersionValue = "dynamic";
            sApkVersionValue = packageVersionSplit[0];
        } else {
            // Fallback app version is the configured setting, a comma, then the package name, and
            // the APK version is left empty.
            sAppVersionValue = Utils.getSettings(context, R.string.app_version_for_transponder_requests) + BODY_DELIMITER + context.getPackageName();
            sApkVersionValue = StringUtils.EMPTY;
        }

        sOsVersionValue = getOSVersion();
        sProtocolVersionValue = Utils.getSettings(context, R.string.protocol_version_for_transponder_requests);
        sLauncherApkVersion = Utils.getApkVersionCode(context, "com.amazon.tv.launcher");

        isInitialized = true;
        log.debug("initialize", "dadet request blackbird app version : " + sAppVersionValue + ", apkVersion : " + sApkVersionValue
                + ", dadet request protocol version: " + sProtocolVersionValue + ", LauncherApkVersion: " + sLauncherApkVersion);
        // Assigned after isInitialized is set and after the debug log, so the partner ID is not in
        // the log line and is briefly unset for unsynchronized readers.
        sDevicePartnerId = getDevicePartnerId(context);
    }

    /**
     * Loads whether cookie consent applies for the given PFM and COR, and the stored AVL and GVL values.
     */
    public static synchronized void initializeCookieConsent(final Context context, final String PFM, final String COR) {
        // Maps the allowlist result to a non-null Boolean; only setsCookieConsentApplies can store
        // null in this field.
        sCookieConsentApplies = (isCookieConsentEnabled(PFM, COR)) ? Boolean.TRUE : Boolean.FALSE;
        sCookieConsentAVL = SharedPreferencesUtils
                .getStringSharedPrefValue(context, SharedPrefKey.COOKIE_CONSENT_AVL_String);
        sCookieConsentGVL = SharedPreferencesUtils
                .getStringSharedPrefValue(context, SharedPrefKey.COOKIE_CONSENT_GVL_String);
    }

    public static boolean isCookieConsentEnabled(final String PFM, final String COR) {
        final List<String> PFM_allowlist = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD)
                .getList(BlackbirdArcusManagedProperty.COOKIE_CONSENT_ENABLED_PFM);

        final List<String> COR_allowlist = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD)
                .getList(BlackbirdArcusManagedProperty.COOKIE_CONSENT_ENABLED_COR);

        // Either match is enough: a device with an allowlisted COR qualifies even if its PFM is
        // not listed, and the reverse.
        return COR_allowlist.contains(COR) || PFM_allowlist.contains(PFM);
    }

    private static void populatePconHeaders(final HttpURLConnection httpURLConnection, final Context context) {
        httpURLConnection.addRequestProperty(PCON_STATE, String.valueOf(DeviceSettingsUtil.getParentalControlState(context)));
        httpURLConnection.addRequestProperty(PCON_VIEWING_RESTRICTIONS, ParentalControlManager.getViewingRestrictions(context));
    }

    public static void populateScreenStateHeaders(final HttpURLConnection httpURLConnection, final Context context) {
        // A null context still adds the header, with an empty value, instead of failing.
        httpURLConnection.addRequestProperty(BLACKBIRD_SCREEN_STATE, context != null ? Utils.getDeviceScreenState(context) : StringUtils.EMPTY);
    }

    private static void populateSisHeaders(final HttpURLConnection httpURLConnection, final Context context){
        // populate SIS device ID header
        httpURLConnection.addRequestProperty(BLACKBIRD_SIS_DEVICE_ID_HEADER, SisManager.getSisDeviceId(context));
        // populate IDFA header
        final String idfa = DeviceSettingsUtil.getAdvertisingIdForUser(context);
        // IDFA is the only header here that is left out when its value is empty; the SIS ID,
        // opt-out and UDID headers are always added.
        if(!StringUtils.isEmpty(idfa)) {
            httpURLConnection.addRequestProperty(BLACKBIRD_IDFA_HEADER, idfa);
        }
        // populate OO flag header
        httpURLConnection.addRequestProperty(BLACKBIRD_OO_HEADER,
                String.valueOf(DeviceSettingsUtil.getOptOutStatusForUser(context)));
        // populate UDID header
        httpURLConnection.addRequestProperty(BLACKBIRD_SHA1_UDID_HEADER,
                String.valueOf(Hashing.sha1().hashString(DeviceSettingsUtil.getAndroidIdForUser(context), StandardCharsets.UTF_8).toString()));
    }

    public static void setAviaryCompetitiveSeparationPrId(final HttpURLConnection httpURLConnection, final String competitiveSeparationPrId){
        httpURLConnection.addRequestProperty(COMPETITIVE_SEPARATION_PAGE_REQUEST_ID, competitiveSeparationPrId);
    }

    /**
     * Sets the same field as setsCookieConsentApplies but from a primitive, so it can never store
     * null.
     */
    public static void setCookieConsentApplies(final boolean isApplies) {
        AviaryHttpUtils.sCookieConsentApplies = isApplies;
    }

    /**
     * Passing false, or a null OS version, makes the next initialize call run in full.
     */
    public static void setIsInitializedAndOsVersion(final boolean isInitialized, final String osVersion) {
        AviaryHttpUtils.isInitialized = isInitialized;
        AviaryHttpUtils.sOsVersionValue = osVersion;
    }
    /**
     * These setters write the cached statics directly, bypassing initialize, and the values stay
     * until initialize runs in full again.
     */
    protected static void setsApkVersionValue(final String apkVersionValue) {
        AviaryHttpUtils.sApkVersionValue = apkVersionValue;
    }
    protected static void setsAppVersionValue(final String appVersionValue) {
        AviaryHttpUtils.sAppVersionValue = appVersionValue;
    }
    protected static void setsCookieConsentAVL(final String cookieConsentAVL) {
        AviaryHttpUtils.sCookieConsentAVL = cookieConsentAVL;
    }
    protected static void setsCookieConsentApplies(final Boolean cookieConsentApplies) {
        AviaryHttpUtils.sCookieConsentApplies = cookieConsentApplies;
    }
    protected static void setsCookieConsentGVL(final String cookieConsentGVL) {
        AviaryHttpUtils.sCookieConsentGVL = cookieConsentGVL;
    }
    protected static void setsDevicePartnerId(final String devicePartnerIdValue) {
        AviaryHttpUtils.sDevicePartnerId = devicePartnerIdValue;
    }
    protected static void setsLauncherApkVersion(final String launcherApkVersion) {
        AviaryHttpUtils.sLauncherApkVersion = launcherApkVersion;
    }
    protected static void setsOsVersionValue(final String osVersionValue) {
        AviaryHttpUtils.sOsVersionValue = osVersionValue;
    }
    protected static void setsProtocolVersionValue(final String protocolVersionValue) {
        AviaryHttpUtils.sProtocolVersionValue = protocolVersionValue;
    }

    /**
     * One-way switch; nothing shown resets it, so cookie consent counters stay off for the rest of
     * the process.
     */
    public static void skipMetric() {
        skipMetric = true;
    }
}
