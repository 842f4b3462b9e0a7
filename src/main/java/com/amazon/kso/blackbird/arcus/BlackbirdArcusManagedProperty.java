/*
 * Defines each configurable setting as a constant holding its Arcus key, a default, a validator
 * and the group names under which the key sits. The four getters hand these out; getGroups returns
 * a copy, while getDefaultValue returns the stored object itself, so the collection defaults are
 * shared, mutable instances. A constant built without groups gets an empty group array from the
 * varargs constructor. Every default, including the double-brace collections and the
 * singleton-backed maps, is evaluated once, when the enum class is initialised.
 */
package com.amazon.kso.blackbird.arcus;

import static com.amazon.kso.blackbird.arcus.ArcusConstants.*;

import com.amazon.kso.blackbird.arcus.validators.ArcusEligibleEventValidator;
import com.amazon.kso.blackbird.arcus.validators.ArcusFeatureEventValidator;
import com.amazon.kso.blackbird.arcus.validators.ArcusRangeValidator;
import com.amazon.kso.blackbird.arcus.validators.ArcusSetValidator;
import com.amazon.kso.blackbird.arcus.validators.ArcusURLValidator;
import com.amazon.kso.blackbird.arcus.validators.ArcusValidator;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueArcusConfig;
import com.amazon.kso.blackbird.util.AdPlacementNames;
import com.amazon.kso.blackbird.util.AmazonMarketplace;
import com.amazon.kso.blackbird.util.AmazonRegion;
import com.amazon.kso.blackbird.util.AmazonRegionMarketPlace;
import com.amazon.kso.blackbird.util.CorMarketplace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Enum list of Arcus managed properties for blackbird. Each default has the type its getter casts
 * to (getLong reads an Integer). Timeouts and intervals are in the unit their name gives.
 */
public enum BlackbirdArcusManagedProperty implements IArcusManagedProperty {
    // Arcus sync
    ARCUS_SYNC_INTERVAL_SECONDS("arcusSyncIntervalSeconds", 3600,
            new ArcusRangeValidator<Integer>(Integer.class, 60, 86400), GROUP_ARCUS_SYNC_RELATED),
    /**
     * Both sync intervals use validator bounds 60 and 86400 seconds; this default of 86400 is one
     * day, at the upper bound, while the Arcus sync default of 3600 is one hour.
     */
    SYNC_SERVICE_INTERVAL_SECONDS("syncServiceIntervalSeconds", 86400,
            new ArcusRangeValidator<Integer>(Integer.class, 60, 86400), GROUP_ARCUS_SYNC_RELATED),

    // Aviary
    /**
     * NA, EU, FE and CN all map to "ON"; other region names have no entry.
     */
    AVIARY_MASTER_SWITCH_MAP("aviaryMasterSwitchMap", new HashMap<String, String>() {{
        // Double-brace initialisation makes an anonymous HashMap subclass filled in its instance
        // initialiser; the one map built here is the default for every reader.
        put(AmazonRegion.NA.getName(), "ON");
        put(AmazonRegion.EU.getName(), "ON");
        put(AmazonRegion.FE.getName(), "ON");
        put(AmazonRegion.CN.getName(), "ON");
    }}, new ArcusSetValidator<String>(String.class, "ON", "OFF"), GROUP_AVIARY),
    /**
     * Keyed by the same region names as the switch map above, so a region that has a switch entry
     * also has an endpoint.
     */
    AVIARY_END_POINT_MAP("aviaryEndPointMap", new HashMap<String, String>() {{
        put(AmazonRegion.NA.getName(), "https://telemetry-na.example");
        put(AmazonRegion.EU.getName(), "https://telemetry-eu.example");
        put(AmazonRegion.FE.getName(), "https://telemetry-fe.example");
        // CN shares the NA host; all four regions have an entry.
        put(AmazonRegion.CN.getName(), "https://telemetry-na.example");
    }}, new ArcusURLValidator(), GROUP_AVIARY),
    /**
     * Read by no current line.
     */
    AVIARY_END_POINT_HOST_MAP("aviaryEndPointHostMap", new HashMap<String, String>() {{
        // Only NA has an entry; other regions get null from get.
        put(AmazonRegion.NA.getName(), "telemetry-na.example:443");
    }}, new ArcusValidator<String>(String.class), GROUP_AVIARY),
    /**
     * A plain string default, checked only as a String.
     */
    AVIARY_PROTOCOL_VERSION_VALUE("aviaryProtocolVersionValue", "1.0",
            new ArcusValidator<String>(String.class), GROUP_AVIARY),
    /**
     * The backoff T default of 5 is far below its upper bound of 60000; the attempts default of 5
     * sits in the middle of bounds 0 to 10.
     */
    AVIARY_RETRY_BACKOFF_T("aviaryRetryBackoffT", 5,
            new ArcusRangeValidator<Integer>(Integer.class, 0, 60000), GROUP_AVIARY),
    AVIARY_RETRY_BACKOFF_ATTEMPTS("aviaryRetryBackoffAttempts", 5,
            new ArcusRangeValidator<Integer>(Integer.class, 0, 10), GROUP_AVIARY),
    /**
     * The jitter defaults span the validator's whole range: max at the upper bound of 60000 and
     * min at the lower bound of 0.
     */
    AVIARY_JITTER_MAX("aviaryJitterMax", 60000,
            new ArcusRangeValidator<Integer>(Integer.class, 0, 60000), GROUP_AVIARY),
    AVIARY_JITTER_MIN("aviaryJitterMin", 0,
            new ArcusRangeValidator<Integer>(Integer.class, 0, 60000), GROUP_AVIARY),

    // 3P reporting
    EVENT_CLASSES_FOR_3P_REPORT("eventClassesFor3pReport", new ArrayList<String>() {{
        // Two event names, kept in insertion order in a mutable list.
        add("ImpressionReportEvent");
        // Second and last of the two event names in the default list.
        add("ClickReportEvent");
    }}, new ArcusValidator<String>(String.class), GROUP_DFA3P),
    /**
     * The default comes from the statically imported ArcusConstants and is checked by the URL
     * validator, as is the 1P script URL below.
     */
    Third_PARTY_REPORT_JS_URL("thirdPartyReportJsUrl", DEFAULT_3P_JS_URL, new ArcusURLValidator(),
            GROUP_DFA3P),
    /**
     * Both 3P switches default to false, so they read as false unless Arcus supplies another
     * value.
     */
    DFA3P_ON("dfa3pOn", false, new ArcusValidator<Boolean>(Boolean.class), GROUP_DFA3P),
    DFA3P_REPORT_ON_1P_FAILURE("dfa3pReportOn1pFailure", false,
            new ArcusValidator<Boolean>(Boolean.class), GROUP_DFA3P),
    /**
     * Three attempts by default, within bounds 0 and 10; the matching wait default is 1000 ms
     * within 0 and 60000.
     */
    DFA3P_RETRY_BACKOFF_ATTEMPTS("dfa3pRetryBackoffAttempts", 3,
            new ArcusRangeValidator<Integer>(Integer.class, 0, 10), GROUP_DFA3P),
    DFA3P_MAX_WAIT_TIME_MS("dfa3pMaxWaitTimeMs", 1000,
            new ArcusRangeValidator<Integer>(Integer.class, 0, 60000), GROUP_DFA3P),
    /**
     * Starts empty; holds strings in a mutable ArrayList, as do the other empty list defaults.
     */
    PLACEMENTS_FOR_3P_REPORTING_ALLOW_LIST("placementsFor3pReportingAllowList",
            new ArrayList<String>() {}, new ArcusValidator<String>(String.class), GROUP_DFA3P),

    // 1P JS reporting
    JAVASCRIPT_REPORTING_BLACKLIST("javascriptReportingBlacklist", new ArrayList<String>() {{
        // Each entry is JSON object text with eventName, adRequestContext, hasAdObject and an
        // empty type. The entries are kept as strings and not parsed here.
        add("{\"eventName\": \"ImpressionReportEvent\",\"adRequestContext\": \"LauncherAdRequestContext\",\"hasAdObject\": true,\"type\": \"\" }");
        // Same event as the entry above but with EpgAdRequestContext.
        add("{\"eventName\": \"ImpressionReportEvent\",\"adRequestContext\": \"EpgAdRequestContext\",\"hasAdObject\": true,\"type\": \"\" }");
        add("{\"eventName\": \"ClickReportEvent\",\"adRequestContext\": \"LauncherAdRequestContext\",\"hasAdObject\": true,\"type\": \"\" }");
        add("{\"eventName\": \"ClickReportEvent\",\"adRequestContext\": \"EpgAdRequestContext\",\"hasAdObject\": true,\"type\": \"\" }");
        // MeasurablePixelReportEvent appears only with LauncherAdRequestContext, so the list holds
        // five entries: both contexts for impression and click, and one for this event.
        add("{\"eventName\": \"MeasurablePixelReportEvent\",\"adRequestContext\": \"LauncherAdRequestContext\",\"hasAdObject\": true,\"type\": \"\" }");
    }}, new ArcusEligibleEventValidator(), GROUP_1P_JS_REPORT_RELATED),
    /**
     * An empty map whose values are JSONArray, checked with a JSONArray validator; nothing is
     * filled in by default.
     */
    JS_REPORTING_BLACKLIST_PLACEMENT_NAME_EXCEPTION("jsReportingBlacklistPlacementNameException",
            new HashMap<String, JSONArray>(), new ArcusValidator<JSONArray>(JSONArray.class),
            GROUP_1P_JS_REPORT_RELATED),
    /**
     * Same pattern as the 3P URL: a constant from ArcusConstants checked by the URL validator.
     */
    FIRST_PARTY_REPORT_JS_URL("firstPartyReportJsUrl", DEFAULT_1P_JS_URL, new ArcusURLValidator(),
            GROUP_1P_JS_REPORT_RELATED),
    /**
     * The 1P retry defaults match the 3P ones: three attempts within 0 and 10, and 1000 ms within
     * 0 and 60000.
     */
    FIRST_PARTY_RETRY_BACKOFF_ATTEMPTS("firstPartyRetryBackoffAttempts", 3,
            new ArcusRangeValidator<Integer>(Integer.class, 0, 10), GROUP_1P_JS_REPORT_RELATED),
    FIRST_PARTY_WAIT_TIME_MS("firstPartyWaitTimeMs", 1000,
            new ArcusRangeValidator<Integer>(Integer.class, 0, 60000), GROUP_1P_JS_REPORT_RELATED),
    /**
     * The script downloader defaults to three attempts with 500 ms between them, giving at most
     * 1000 ms of waiting across the two gaps between three attempts.
     */
    SCRIPT_DOWNLOADER_MAX_ATTEMPTS("scriptDownloaderMaxAttempts", 3,
            new ArcusRangeValidator<Integer>(Integer.class, 0, 10), GROUP_1P_JS_REPORT_RELATED),
    SCRIPT_DOWNLOADER_RETRY_BETWEEN_ATTEMPTS("scriptDownloaderRetryBetweenAttempts", 500,
            new ArcusRangeValidator<Integer>(Integer.class, 0, 60000), GROUP_1P_JS_REPORT_RELATED),

    /**
     * Read by no current line.
     */
    PRELOAD_ACTIONS("preloadActions", new ArrayList<String>() {{
        // Holds a single action string in a mutable list.
        add("com.amazon.mshop.ACTION_PRELOAD");
    }}, new ArcusValidator<String>(String.class)),

    // SIS and MAUI
    SIS_END_POINT_MAP("sisEndPointMap", new HashMap<String, String>() {{
        // Only NA and EU are covered; FE and CN get null.
        put(AmazonRegion.NA.getName(), "http://ads-na.example/api3");
        // SIS EU path has an extra "/s" segment that the NA one does not.
        put(AmazonRegion.EU.getName(), "http://ads-eu.example/s/api3");
    }}, new ArcusURLValidator(), GROUP_SIS_RELATED),
    /**
     * Like the SIS map, it is checked by the URL validator.
     */
    MAUI_END_POINT_MAP("mauiEndPointMap", new HashMap<String, String>() {{
        // NA, EU and FE have registration URLs; CN has no entry, so get returns null.
        put(AmazonRegion.NA.getName(), "https://register-na.example/RegisterOAuth");
        put(AmazonRegion.EU.getName(), "https://register-eu.example/RegisterOAuth");
        put(AmazonRegion.FE.getName(), "https://register-fe.example/RegisterOAuth");
    }}, new ArcusURLValidator(), GROUP_SIS_RELATED),
    /**
     * The values are checked only as Strings; nothing here requires them to look like domains.
     */
    SIS_AUTHENTICATION_DOMAINS("sisAuthenticationDomains", new HashMap<String, String>() {{
        // Fixed string keys map to site domains; unknown keys return null from get.
        put("ATVPDKIKX0DER", "amazon.com");
        put("A1F83G8C2ARO7P", "amazon.co.uk");
        put("A1PA6795UKMFR9", "amazon.de");
        put("A13V1IB3VIYZZH", "amazon.fr");
        put("A1RKKUPIHCS9HS", "amazon.es");
        put("APJ6JRA9NG5V4", "amazon.it");
        put("A1VC38T7YXB528", "amazon.co.jp");
        // Eight keys in all, and no two share a domain.
        put("AAHKV2X7AFYLW", "amazon.cn");
    }}, new ArcusValidator<String>(String.class), GROUP_SIS_RELATED),
    /**
     * The SIS and MAUI retry settings use the same defaults as Aviary: backoff 5, five attempts,
     * jitter from 0 to 60000 ms.
     */
    SIS_RETRY_BACKOFF_T_MS("sisRetryBackoffTMs", 5,
            new ArcusRangeValidator<Integer>(Integer.class, 0, 60000), GROUP_SIS_RELATED),
    SIS_RETRY_BACKOFF_ATTEMPTS("sisRetryBackoffAttempts", 5,
            new ArcusRangeValidator<Integer>(Integer.class, 0, 10), GROUP_SIS_RELATED),
    SIS_JITTER_MAX_MS("sisJitterMaxMs", 60000,
            new ArcusRangeValidator<Integer>(Integer.class, 0, 60000), GROUP_SIS_RELATED),
    SIS_JITTER_MIN_MS("sisJitterMinMs", 0,
            new ArcusRangeValidator<Integer>(Integer.class, 0, 60000), GROUP_SIS_RELATED),
    MAUI_RETRY_BACKOFF_T_MS("mauiRetryBackoffTMs", 5,
            new ArcusRangeValidator<Integer>(Integer.class, 0, 60000), GROUP_SIS_RELATED),
    MAUI_RETRY_BACKOFF_ATTEMPTS("mauiRetryBackoffAttempts", 5,
            new ArcusRangeValidator<Integer>(Integer.class, 0, 10), GROUP_SIS_RELATED),
    MAUI_JITTER_MAX_MS("mauiJitterMaxMs", 60000,
            new ArcusRangeValidator<Integer>(Integer.class, 0, 60000), GROUP_SIS_RELATED),
    MAUI_JITTER_MIN_MS("mauiJitterMinMs", 0,
            new ArcusRangeValidator<Integer>(Integer.class, 0, 60000), GROUP_SIS_RELATED),
    /**
     * Of the two SIS switches, DID generation defaults on and OAuth registration defaults off.
     */
    GENERATE_DID_ENABLED("generateDidEnabled", true, new ArcusValidator<Boolean>(Boolean.class),
            GROUP_SIS_RELATED),
    REGISTER_O_AUTH_ENABLED("registerOAuthEnabled", false,
            new ArcusValidator<Boolean>(Boolean.class), GROUP_SIS_RELATED),
    /**
     * Both daily tasks default to 86400000 ms, one day, with bounds 0 and 604800000 ms, seven
     * days.
     */
    REGISTER_O_AUTH_INTERVAL_MS("registerOAuthIntervalMs", 86400000,
            new ArcusRangeValidator<Integer>(Integer.class, 0, 604800000), GROUP_SIS_RELATED),
    UPDATE_DEV_INFO_ENABLED("updateDevInfoEnabled", true,
            new ArcusValidator<Boolean>(Boolean.class), GROUP_SIS_RELATED),
    UPDATE_DEV_INFO_INTERVAL_MS("updateDevInfoIntervalMs", 86400000,
            new ArcusRangeValidator<Integer>(Integer.class, 0, 604800000), GROUP_SIS_RELATED),
    /**
     * Defaults to false, like most Boolean settings here.
     */
    ANDROID_ID_SUPPORT_ENABLED("androidIdSupportEnabled", false,
            new ArcusValidator<Boolean>(Boolean.class), GROUP_SIS_RELATED),

    // Attribution
    ATTRIBUTION_RETRY_BACKOFF_T("attributionRetryBackoffT", 5,
            new ArcusRangeValidator<Integer>(Integer.class, 0, 60000), GROUP_ATTRIBUTION),
    /**
     * Attribution copies the Aviary retry defaults: five attempts, jitter from 0 to 60000.
     */
    ATTRIBUTION_RETRY_BACKOFF_ATTEMPTS("attributionRetryBackoffAttempts", 5,
            new ArcusRangeValidator<Integer>(Integer.class, 0, 10), GROUP_ATTRIBUTION),
    ATTRIBUTION_JITTER_MAX("attributionJitterMax", 60000,
            new ArcusRangeValidator<Integer>(Integer.class, 0, 60000), GROUP_ATTRIBUTION),
    ATTRIBUTION_JITTER_MIN("attributionJitterMin", 0,
            new ArcusRangeValidator<Integer>(Integer.class, 0, 60000), GROUP_ATTRIBUTION),

    // HTTP connections
    HTTP_CONNECTION_TIMEOUT_MS("httpConnectionTimeoutMs", 200,
            new ArcusRangeValidator<Integer>(Integer.class, 0, 10000), GROUP_HTTP_CONNECTION_RELATED),
    /**
     * The read timeout default of 8000 ms is forty times the 200 ms connection timeout above; both
     * share bounds 0 and 10000.
     */
    HTTP_READ_TIMEOUT_MS("httpReadTimeoutMs", 8000,
            new ArcusRangeValidator<Integer>(Integer.class, 0, 10000), GROUP_HTTP_CONNECTION_RELATED),
    LOWER_NETWORK_THREAD_PRIORITY("lowerNetworkThreadPriority", false,
            new ArcusValidator<Boolean>(Boolean.class), GROUP_HTTP_CONNECTION_RELATED),

    // Cookie consent
    COOKIE_CONSENT_ENABLED_PFM("cookieConsentEnabledPfm", new ArrayList<String>() {},
            new ArcusValidator<String>(String.class), COOKIE_CONSENT_RELATED),
    /**
     * Both cookie consent lists start empty and hold Strings.
     */
    COOKIE_CONSENT_ENABLED_COR("cookieConsentEnabledCor", new ArrayList<String>() {},
            new ArcusValidator<String>(String.class), COOKIE_CONSENT_RELATED),

    // Reporting
    REPORTING_BLOCKLIST("reportingBlocklist", new ArrayList<String>() {},
            new ArcusEligibleEventValidator(), GROUP_REPORTING_RELATED),
    /**
     * Uses the feature event validator, unlike the reporting blocklist above, which uses the
     * eligible event validator also used for the JS blacklist.
     */
    TIMESTAMP_REPORTING_WHITELIST("timestampReportingWhitelist", new ArrayList<String>() {},
            new ArcusFeatureEventValidator(), GROUP_TIMESTAMP_RELATED),
    MEASURABLE_PIXEL_ENABLED("measurablePixelEnabled", false,
            new ArcusValidator<Boolean>(Boolean.class), GROUP_REPORTING_RELATED),
    INSTR_PIXEL_ENABLED("instrPixelEnabled", false, new ArcusValidator<Boolean>(Boolean.class),
            GROUP_REPORTING_RELATED),
    ENABLE_VIEWABILITY("enableViewability", false, new ArcusValidator<Boolean>(Boolean.class),
            GROUP_REPORTING_RELATED),
    /**
     * Each reporting switch here defaults to false.
     */
    DISABLE_VIEWABLE_IMPRESSION_ON_INVALID_SCREEN_STATE("disableViewableImpressionOnInvalidScreenState",
            false, new ArcusValidator<Boolean>(Boolean.class), GROUP_REPORTING_RELATED),
    REPORT_CREATIVE_VARIANT_IMPRESSION("reportCreativeVariantImpression", false,
            new ArcusValidator<Boolean>(Boolean.class), GROUP_REPORTING_RELATED),
    BYPASS_SHADOW_MODE_CHECK("bypassShadowModeCheck", false,
            new ArcusValidator<Boolean>(Boolean.class), GROUP_REPORTING_RELATED),

    // Queues
    EVENTS_DEPENDENCE_MAP("eventsDependenceMap", BlackbirdQueueArcusConfig.EVENTS_DEPENDENCE_MAP,
            new ArcusValidator<JSONObject>(JSONObject.class), GROUP_BLACKBIRD_QUEUES),
    /**
     * The default object is BlackbirdQueueArcusConfig.PRIORITY_TO_EVENTS_AND_BATCH_SIZE_MAP; all
     * three queue maps are JSONObject defaults checked as JSONObject.
     */
    EVENT_TO_PRIORITY_AND_BATCH_SIZE_MAP("eventToPriorityAndBatchSizeMap",
            BlackbirdQueueArcusConfig.PRIORITY_TO_EVENTS_AND_BATCH_SIZE_MAP,
            new ArcusValidator<JSONObject>(JSONObject.class), GROUP_BLACKBIRD_QUEUES),
    PRIORITY_TO_THREADS_MAP("priorityToThreadsMap", BlackbirdQueueArcusConfig.PRIORITY_TO_THREADS_MAP,
            new ArcusValidator<JSONObject>(JSONObject.class), GROUP_BLACKBIRD_QUEUES),
    /**
     * The lower bound here is 1, not 0, as for the two thresholds that follow.
     */
    PRIORITY_QUEUE_MAX_SIZE("priorityQueueMaxSize", 1000,
            new ArcusRangeValidator<Integer>(Integer.class, 1, 10000), GROUP_BLACKBIRD_QUEUES),
    HELPER_QUEUE_SIZE_THRESHOLD("helperQueueSizeThreshold", 10,
            new ArcusRangeValidator<Integer>(Integer.class, 1, 1000), GROUP_BLACKBIRD_QUEUES),
    EXECUTOR_SUBMISSION_THRESHOLD("executorSubmissionThreshold", 10,
            new ArcusRangeValidator<Integer>(Integer.class, 1, 1000), GROUP_BLACKBIRD_QUEUES),
    /**
     * Three parked retries by default, with bounds 0 and 100.
     */
    PARKED_RETRY_COUNT("parkedRetryCount", 3,
            new ArcusRangeValidator<Integer>(Integer.class, 0, 100), GROUP_BLACKBIRD_QUEUES),
    PERIODIC_PARKED_REPORTING_INTERVAL_S("periodicParkedReportingIntervalS", 30,
            new ArcusRangeValidator<Integer>(Integer.class, 0, 86400), GROUP_BLACKBIRD_QUEUES),
    PERIODIC_BATCH_REPORTING_INTERVAL_S("periodicBatchReportingIntervalS", 30,
            new ArcusRangeValidator<Integer>(Integer.class, 0, 86400), GROUP_BLACKBIRD_QUEUES),
    /**
     * Database updates default to every 60 seconds, twice the 30-second parked and batch reporting
     * intervals.
     */
    PERIODIC_DB_UPDATE_INTERVAL_S("periodicDbUpdateIntervalS", 60,
            new ArcusRangeValidator<Integer>(Integer.class, 0, 86400), GROUP_BLACKBIRD_QUEUES),
    /**
     * The worker interval has lower bound 1, while its start delay may be 0; both default to 10
     * seconds.
     */
    PERIODIC_WORKER_INTERVAL_S("periodicWorkerIntervalS", 10,
            new ArcusRangeValidator<Integer>(Integer.class, 1, 3600), GROUP_BLACKBIRD_QUEUES),
    PERIODIC_WORKER_START_DELAY_S("periodicWorkerStartDelayS", 10,
            new ArcusRangeValidator<Integer>(Integer.class, 0, 3600), GROUP_BLACKBIRD_QUEUES),
    /**
     * Persistence defaults to off.
     */
    ENABLE_PERSISTENCE("enablePersistence", false, new ArcusValidator<Boolean>(Boolean.class),
            GROUP_BLACKBIRD_QUEUES),
    /**
     * An empty HashSet of task names, checked as Strings.
     */
    DEDUPE_TASKS("dedupeTasks", new HashSet<String>(), new ArcusValidator<String>(String.class),
            GROUP_BLACKBIRD_QUEUES),

    // Event dedupe
    DEDUPE_EVENTS_WITH_AD("dedupeEventsWithAd", false, new ArcusValidator<Boolean>(Boolean.class),
            GROUP_EVENT_DEDUPE_RELATED),
    /**
     * An empty set by default.
     */
    VALID_PLACEMENTS_TO_DEDUPE_FOR_EVENTS_WITH_AD("validPlacementsToDedupeForEventsWithAd",
            new HashSet<String>(), new ArcusValidator<String>(String.class), GROUP_EVENT_DEDUPE_RELATED),
    MAX_IN_MEMORY_SET_SIZE("maxInMemorySetSize", 1000,
            new ArcusRangeValidator<Integer>(Integer.class, 0, 100000), GROUP_EVENT_DEDUPE_RELATED),
    /**
     * Entry length 200 and total string length 100000 are separate limits with their own bounds.
     */
    MAX_DEDUPE_ENTRY_LENGTH("maxDedupeEntryLength", 200,
            new ArcusRangeValidator<Integer>(Integer.class, 0, 10000), GROUP_EVENT_DEDUPE_RELATED),
    MAX_DEDUPE_STRING_LENGTH("maxDedupeStringLength", 100000,
            new ArcusRangeValidator<Integer>(Integer.class, 0, 1000000), GROUP_EVENT_DEDUPE_RELATED),
    /**
     * The clean-up target of 500 is half the default in-memory set size of 1000.
     */
    CLEAN_UP_TARGET_SIZE("cleanUpTargetSize", 500,
            new ArcusRangeValidator<Integer>(Integer.class, 0, 100000), GROUP_EVENT_DEDUPE_RELATED),
    DEBOUNCER_TIME_FOR_DEDUPE_SHARED_PREF_STR_MS("debouncerTimeForDedupeSharedPrefStrMs", 5000,
            new ArcusRangeValidator<Integer>(Integer.class, 0, 60000), GROUP_EVENT_DEDUPE_RELATED),
    /**
     * 300 seconds, five minutes.
     */
    TIME_FOR_DEDUPE_MERCH_IMPRESSION_SECONDS("timeForDedupeMerchImpressionSeconds", 300,
            new ArcusRangeValidator<Integer>(Integer.class, 0, 86400), GROUP_EVENT_DEDUPE_RELATED),
    MAX_MERCH_IMPRESSION_DEDUPE_MAP_SIZE("maxMerchImpressionDedupeMapSize", 1000,
            new ArcusRangeValidator<Integer>(Integer.class, 0, 100000), GROUP_EVENT_DEDUPE_RELATED),

    // Ad refresh
    /**
     * The overrides below set both the total interval and the offset, so the two defaults match.
     */
    PERIODIC_AD_SYNC_INTERVAL_TOTAL_SECONDS("periodicAdSyncIntervalTotalSeconds", 300,
            new ArcusRangeValidator<Integer>(Integer.class, 60, 86400), GROUP_AD_REFRESH_RELATED),
    /**
     * The total interval has lower bound 60, while the offset may go down to 0.
     */
    PERIODIC_AD_SYNC_INTERVAL_OFFSET_SECONDS("periodicAdSyncIntervalOffsetSeconds", 300,
            new ArcusRangeValidator<Integer>(Integer.class, 0, 86400), GROUP_AD_REFRESH_RELATED),
    PERIODIC_AD_SYNC_AD_EXPIRY_OFFSET_BUFFER_SECONDS("periodicAdSyncAdExpiryOffsetBufferSeconds", 60,
            new ArcusRangeValidator<Integer>(Integer.class, 0, 86400), GROUP_AD_REFRESH_RELATED),
    /**
     * Both override maps start empty; each Integer value is checked with the same 60 and 86400
     * bounds as the total interval.
     */
    PERIODIC_AD_SYNC_INTERVAL_TOTAL_SECONDS_DEVICE_BUILD_MODELS_OVERRIDE(
            "periodicAdSyncIntervalTotalSecondsDeviceBuildModelsOverride", new HashMap<String, Integer>(),
            new ArcusRangeValidator<Integer>(Integer.class, 60, 86400), GROUP_AD_REFRESH_RELATED),
    PERIODIC_AD_SYNC_INTERVAL_TOTAL_SECONDS_FTVE_FOS_VERSION_OVERRIDE(
            "periodicAdSyncIntervalTotalSecondsFtveFosVersionOverride", new HashMap<String, Integer>(),
            new ArcusRangeValidator<Integer>(Integer.class, 60, 86400), GROUP_AD_REFRESH_RELATED),
    ENABLE_PERIODIC_REFRESH_WITH_INCREASED_INTERVAL("enablePeriodicRefreshWithIncreasedInterval",
            false, new ArcusValidator<Boolean>(Boolean.class), GROUP_AD_REFRESH_RELATED),
    /**
     * 1000 ms by default, within 0 and 60000.
     */
    REACTIVE_REFRESH_WAIT_TIME_MILLIS("reactiveRefreshWaitTimeMillis", 1000,
            new ArcusRangeValidator<Integer>(Integer.class, 0, 60000), GROUP_AD_REFRESH_RELATED),
    /**
     * Separate prod and test maps, both empty and both holding String values.
     */
    PLACEMENT_REFRESH_STRATEGY_PROD("placementRefreshStrategyProd", new HashMap<String, String>(),
            new ArcusValidator<String>(String.class), GROUP_AD_REFRESH_RELATED),
    PLACEMENT_REFRESH_STRATEGY_TEST("placementRefreshStrategyTest", new HashMap<String, String>(),
            new ArcusValidator<String>(String.class), GROUP_AD_REFRESH_RELATED),
    FORCE_REFRESH_RESTRICTED_FOS_VERSIONS("forceRefreshRestrictedFosVersions", new HashSet<String>(),
            new ArcusValidator<String>(String.class), GROUP_AD_REFRESH_RELATED),
    SHOULD_ENABLE_FTVE_SLEEP_PERIODIC_REFRESH_FOS_VERSIONS("shouldEnableFtveSleepPeriodicRefreshFosVersions",
            new HashSet<String>(), new ArcusValidator<String>(String.class), GROUP_AD_REFRESH_RELATED),
    /**
     * Defaults to false.
     */
    SHOULD_TOGGLE_FTVE_SLEEP_PERIODIC_REFRESH_FOS_VERSIONS_ALLOWLIST_TO_DENYLIST(
            "shouldToggleFtveSleepPeriodicRefreshFosVersionsAllowlistToDenylist", false,
            new ArcusValidator<Boolean>(Boolean.class), GROUP_AD_REFRESH_RELATED),
    /**
     * An empty set of build model names by default.
     */
    POWER_RESTRICTED_DEVICE_BUILD_MODELS("powerRestrictedDeviceBuildModels", new HashSet<String>(),
            new ArcusValidator<String>(String.class), GROUP_AD_REFRESH_RELATED),

    // Screen state
    SCREEN_CHECK_INTERVAL_MILLISECS("screenCheckIntervalMillisecs", 1000,
            new ArcusRangeValidator<Integer>(Integer.class, 0, 60000), SCREEN_STATUS_RELATED),
    POWER_MANAGER_FLOW_ENABLED("powerManagerFlowEnabled", false,
            new ArcusValidator<Boolean>(Boolean.class), SCREEN_STATUS_RELATED),
    /**
     * Defaults to the empty string, as do the other minimum launcher version settings here.
     */
    COLLAPSE_INLINE_ON_SCREEN_OFF_MINIMUM_LAUNCHER_VERSION("collapseInlineOnScreenOffMinimumLauncherVersion",
            "", new ArcusValidator<String>(String.class), SCREEN_STATUS_RELATED),

    // Screensaver
    SCREENSAVER_VALID_PLACEMENTS("screensaverValidPlacements", new HashSet<String>(
            Collections.singleton(AdPlacementNames.SCREENSAVER_PLACEMENT_NAME.toString())),
            new ArcusValidator<String>(String.class), GROUP_SCREENSAVER_RELATED),
    /**
     * Defaults to false.
     */
    DISABLE_GET_FR_AD_ON_SCREENSAVER("disableGetFrAdOnScreensaver", false,
            new ArcusValidator<Boolean>(Boolean.class), GROUP_SCREENSAVER_RELATED),

    // Minerva metrics
    MINERVA_FEATURE_TURN_OFF("minervaFeatureTurnOff", false,
            new ArcusValidator<Boolean>(Boolean.class), GROUP_MINERVA_RELATED),
    MINERVA_METRICS_DENY_LIST("minervaMetricsDenyList", new HashSet<String>(),
            new ArcusValidator<String>(String.class), GROUP_MINERVA_RELATED),
    /**
     * Defaults to false.
     */
    MINERVA_TOGGLE_DENY_TO_ALLOW_LIST("minervaToggleDenyToAllowList", false,
            new ArcusValidator<Boolean>(Boolean.class), GROUP_MINERVA_RELATED),
    MINERVA_SHOULD_TURN_ON_ALL_METRICS("minervaShouldTurnOnAllMetrics", false,
            new ArcusValidator<Boolean>(Boolean.class), GROUP_MINERVA_RELATED),
    MINERVA_SAMPLING_ENABLE_FOR_ALL_METRICS("minervaSamplingEnableForAllMetrics", false,
            new ArcusValidator<Boolean>(Boolean.class), GROUP_MINERVA_RELATED),
    /**
     * 100 is the top of its 0 to 100 range, the same bounds used for each per-metric rate in the
     * map below.
     */
    MINERVA_SAMPLING_RATE_FOR_ALL_METRICS("minervaSamplingRateForAllMetrics", 100,
            new ArcusRangeValidator<Integer>(Integer.class, 0, 100), GROUP_MINERVA_RELATED),
    MINERVA_SAMPLING_ENABLE_FOR_SPECIFIC_METRICS("minervaSamplingEnableForSpecificMetrics", false,
            new ArcusValidator<Boolean>(Boolean.class), GROUP_MINERVA_RELATED),
    /**
     * Maps a metric name to an Integer rate; each value is checked with bounds 0 and 100.
     */
    MINERVA_METRICS_SAMPLING_ALLOW_LIST_WITH_SAMPLING_RATE("minervaMetricsSamplingAllowListWithSamplingRate",
            new HashMap<String, Integer>(), new ArcusRangeValidator<Integer>(Integer.class, 0, 100),
            GROUP_MINERVA_RELATED),
    /**
     * Defaults to false.
     */
    MINERVA_SHOULD_TURN_ON_PMET_UTIL("minervaShouldTurnOnPmetUtil", false,
            new ArcusValidator<Boolean>(Boolean.class), GROUP_MINERVA_RELATED),
    DCM_DISABLED("dcmDisabled", false, new ArcusValidator<Boolean>(Boolean.class),
            GROUP_METRIC_CONTROL_RELATED),

    // Powder metric flow
    MIN_LAUNCHER_VERSION_FOR_POWDER_METRIC_FLOW("minLauncherVersionForPowderMetricFlow", "",
            new ArcusValidator<String>(String.class), POWDER_METRIC_FLOW_RELATED),
    /**
     * Defaults to false.
     */
    POWDER_THREEP_REPORTING_ENABLED("powderThreepReportingEnabled", false,
            new ArcusValidator<Boolean>(Boolean.class), POWDER_METRIC_FLOW_RELATED),

    // Pirouette
    PIROUETTE_PLACEMENT_MAP("pirouettePlacementMap", new HashMap<String, String>(),
            new ArcusValidator<String>(String.class), GROUP_PIROUETTE_RELATED),
    /**
     * Empty string by default.
     */
    MINIMUM_LAUNCHER_VERSION("minimumLauncherVersion", "", new ArcusValidator<String>(String.class),
            GROUP_PIROUETTE_RELATED),

    // Feature experiments
    FEATURE_EXPERIMENT_MAP("featureExperimentMap", new HashMap<String, String>(),
            new ArcusValidator<String>(String.class), GROUP_FEATURE_EXPERIMENT_RELATED),
    /**
     * Defaults to "PROD", checked only as a String.
     */
    WEBLAB_ENDPOINT("weblabEndpoint", "PROD", new ArcusValidator<String>(String.class),
            GROUP_FEATURE_EXPERIMENT_RELATED),

    // Marketplaces: getDefaultAndArcusMergedMap puts into these defaults, so they are the
    // classes' own mutable maps.
    ACTIVE_PFM("activePfm", AmazonMarketplace.getInstance().getActivePfmMap(),
            new ArcusValidator<String>(String.class), GROUP_MARKETPLACE_CONFIGURATION_RELATED),
    /**
     * Values are checked against the four region names NA, EU, FE and CN.
     */
    AMAZON_REGION_MARKETPLACE("amazonRegionMarketplace",
            AmazonRegionMarketPlace.getInstance().getRegionMarketplaceMap(),
            new ArcusSetValidator<String>(String.class, AmazonRegion.NA.getName(),
                    AmazonRegion.EU.getName(), AmazonRegion.FE.getName(), AmazonRegion.CN.getName()),
            GROUP_MARKETPLACE_CONFIGURATION_RELATED),
    /**
     * Like the two entries above, the default is the singleton's own map object.
     */
    COR_PFM("corPfm", CorMarketplace.getInstance().getCorToMarketplaceMap(),
            new ArcusValidator<String>(String.class), GROUP_MARKETPLACE_CONFIGURATION_RELATED),

    // Other
    ENABLE_DEBUG_LOGS("enableDebugLogs", false, new ArcusValidator<Boolean>(Boolean.class)),
    /**
     * Built with no group arguments, so its groups array is empty.
     */
    ENABLE_MULTIPLE_CREATIVE_VARIANTS_ADS("enableMultipleCreativeVariantsAds", false,
            new ArcusValidator<Boolean>(Boolean.class)),
    /**
     * 3600 seconds, one hour, with bounds 60 and 604800 seconds, seven days.
     */
    DEVICE_PARTNER_ID_UPDATE_INTERVAL_SECS("devicePartnerIdUpdateIntervalSecs", 3600,
            new ArcusRangeValidator<Integer>(Integer.class, 60, 604800));

    /**
     * Assigned only in the constructor.
     */
    private String[] groups;
    private String propertyName;
    private Object defaultValue;
    /**
     * Raw type, since constants hold validators for different value types.
     */
    private ArcusValidator validator;

    private BlackbirdArcusManagedProperty(final String propertyName, final Object defaultValue,
            final ArcusValidator validator, final String... groups) {
        this.propertyName = propertyName;
        this.defaultValue = defaultValue;
        this.validator = validator;
        // Holds the varargs array as passed; getGroups copies it before handing it out.
        this.groups = groups;
    }

    /**
     * @return Returns the default value for this Arcus managed property.
     */
    public final Object getDefaultValue() {
        // Returns the stored object, not a copy; a put into a map default is seen by every later
        // caller.
        return defaultValue;
    }

    /**
     * @return Returns the list of group names for Arcus, in order to obtain the required
     * property. Groups are entered in hierarchical order.
     */
    public final String[] getGroups() {
        // Shallow copy, so a caller can change its array without altering the constant's groups.
        return groups.clone();
    }

    /**
     * @return Returns the string representation of the property name for Arcus property.
     */
    public final String getPropertyName() {
        return propertyName;
    }

    /**
     * @return Returns the validator associated with this property.
     */
    public final ArcusValidator getValidator() {
        // The same validator instance on every call for a given constant.
        return validator;
    }
}
