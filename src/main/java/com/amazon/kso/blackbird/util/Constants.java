/*
 * Shared constant values used across the app: log tag prefixes, preference file names and keys,
 * broadcast action names, status codes returned as strings, HTTP header and cookie pieces, sync
 * account types and secure-setting keys. It also holds one shared single-thread executor that is
 * created when the class is first loaded.
 */
package com.amazon.kso.blackbird.util;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Constants {

    /**
     * Prefix that classes prepend to their own name to build a logger tag, for example LOG_TAG
     * plus "CorMarketplace".
     */
    public static final String LOG_TAG = "kso.";
    public static final String METRICS_LOG_TAG = "bbmetrics.";

    public static final String CHARSET_UTF8 = "UTF-8";
    public static final String AUTHORITY = "com.amazon.kso.blackbird";
    /**
     * Name of a SharedPreferences file, and the key within it under which the last database
     * cleanup time is kept.
     */
    public static final String DB_CLEAN_TASK_SHARED_PREF = "com.amazon.kso.blackbird.DB_CLEANUP";
    public static final String DB_CLEAN_TASK_SHARED_PREF_KEY_LAST_DB_CLEAN_TIME = "lastDBCleanTime";
    /**
     * Date-time pattern with millisecond precision and no time zone field, so values parse in the
     * formatter's default zone.
     */
    public static final String CREATIVE_VARAINT_DATE_TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS";

    public static final String CUSTOM_LANDING_PREF = "com.amazon.kso.blackbird.clp";
    public static final String ACCT_SHARED_PREF = "com.amazon.kso.blackbird.ACCT";
    public static final String AD_REFRESH_PREF = "com.amazon.kso.blackbird.adRefresh";
    public static final String SIS_SHARED_PREF = "com.amazon.kso.blackbird.SIS";

    public static final String PIROUETTE_AD_OVERRIDE = "com.amazon.kso.blackbird.PIROUETTE_AD_OVERRIDE";

    public static final String BLACKBIRD_APK_NAME = "com.amazon.kso.blackbird";

    public static final String LAUNCHER_APK_NAME = "com.amazon.tv.launcher";
    public static final String LAUNCHER_TARGET_APPS_INLINE = "App.TV.Featured.Default.Inline";
    public static final String LAUNCHER_CALTRAIN_UI_VERSION = "Caltrain";
    public static final String LAUNCHER_JARVIS_UI_VERSION = "Jarvis";

    public static final String INTERNET_UP_ACTION = "com.amazon.tv.networkmonitor.INTERNET_UP";
    public static final String INTERNET_DOWN_ACTION = "com.amazon.tv.networkmonitor.INTERNET_DOWN";

    /**
     * Single worker thread, so tasks submitted here run one at a time in submission order, and the
     * thread lives for the whole process.
     */
    public static final Executor NON_NETWORK_AWARE_EXEC = Executors.newSingleThreadExecutor();

    /**
     * Core and maximum counts are equal, which gives a pool of exactly six threads that never
     * grows or shrinks.
     */
    public static final int NETWORK_THREAD_POOL_EXECUTOR_CORE_THREADS = 6;
    public static final int NETWORK_THREAD_POOL_EXECUTOR_MAX_THREADS = 6;

    public static final String DFA_PROVIDER_TYPE = "DFA";
    
    // strings defining various status of a background task
    public static final String CODE_SUCCEEDED = "0";
    /**
     * Failure codes are negative numbers held as strings, and success is "0". The cancelled case
     * gets its own code, "-9", separate from plain failure.
     */
    public static final String CODE_FAILED = "-1";
    public static final String CODE_FAILED_RETRIEVING_DATA = "-2";
    public static final String CODE_FAILED_SERVER_IS_DOWN = "-3";
    public static final String CODE_FAILED_WRITING_DATA = "-4";
    public static final String CODE_SERVER_ERROR = "-5";
    public static final String CODE_FAILED_TIMEOUT = "-6";
    public static final String CODE_CLIENT_ERROR = "-7";
    public static final String CODE_AUTH_ERROR = "-8";
    public static final String CODE_SUCCESS_CANCELLED = "-9";

    public static final String APP_NAME = "KsoBlackbird";
    
    /**
     * Uses a 12-hour clock with an AM/PM marker, so it needs the "a" field to tell morning from
     * afternoon.
     */
    public static final String DATE_FORMAT = "MM/dd/yyyy hh:mm:ss a";

    /**
     * Serves as the default when the parental-controls secure setting is absent, and as the
     * initial stored state that suppresses the first state-change metric.
     */
    public static final int PCON_NOT_FOUND = -1;

    public static final String RESTRICTION_VIDEO_PLAYBACK = "PASSWORD_PROTECT_VIDEO_PLAYBACK";

    // HTTP Header User-Agent
    public static final String HTTP_HEADER_USER_AGENT = "User-Agent";
    /**
     * System property key that holds the platform's default HTTP user-agent string.
     */
    public static final String SYSTEM_PROPERTY_USER_AGENT_KEY = "http.agent";
    public static final String HTTP_MIME_JSON = "application/json";
    public static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HTTP_POST = "POST";
    public static final String HTTP_HEADER_ACCEPT = "Accept";

    public static final String HTTP_COOKIE_NAME_AUTH_ACCESS_TOKEN = "x-amz-access-token";
    /**
     * Takes two %s arguments in order, the token value and then the cookie domain, so formatting
     * with "abc" and a domain from MYACCOUNT_SUPPORTED_DOMAINS gives "x-amz-access-token=abc;
     * domain=<domain>; path = /; secure;".
     */
    public static final String ACCESS_TOKEN_COOKIE_STRING_FORMAT = HTTP_COOKIE_NAME_AUTH_ACCESS_TOKEN + "=%s; domain=%s; path = /; secure;";

    /**
     * Fixed-size list from Arrays.asList, so add and remove throw UnsupportedOperationException.
     * Each entry starts with a dot so it can be used as a cookie domain covering subdomains.
     */
    public static final List<String> MYACCOUNT_SUPPORTED_DOMAINS = Arrays.asList(new String[] {
            ".amazon.de", ".amazon.it", ".amazon.es", ".amazon.fr", ".amazon.co.uk", ".amazon.com", ".amazon.co.jp", ".amazon.cn",
            ".amazon.ca", ".amazon.com.br", ".amazon.com.mx", ".amazon.com.au"
    });

    public static final String ACCOUNT = "kso.blackbird.account";

    public static final String PERIODIC_AD_SYNC = "PeriodicAdSync";
    /**
     * Two sync account types, each paired with a SYNC_TYPE value such as PERIODIC_AD_SYNC or
     * PERIODIC_ARCUS_SYNC.
     */
    public static final String ARCUS_SYNC_ACCOUNT_TYPE = "com.amazon.kso.blackbird.ACCT_TYPE_ArcusPeriodicSync";
    public static final String PERIODIC_AD_SYNC_ACCOUNT_TYPE = "com.amazon.kso.blackbird.ACCT_TYPE_PeriodicAdSync";
    public static final String SYNC_TYPE = "SYNC_TYPE";
    public static final String PERIODIC_ARCUS_SYNC = "ArcusPeriodicSync";

    public static final String SETTINGS_PARENTAL_CONTROLS_STATE = "PARENTAL_CONTROLS_STATE";

    /**
     * Keys read with Settings.Secure.getString, where a missing value comes back as null.
     */
    public static final String SETTINGS_LIMIT_AD_TRACKING_KEY = "limit_ad_tracking";
    public static final String SETTINGS_ADVERTISING_ID_KEY = "advertising_id";

    // HTTP Header CORAL_REQUEST_ID_HEADER
    public static final String CORAL_REQUEST_ID_HEADER = "x-amzn-RequestId";
}
