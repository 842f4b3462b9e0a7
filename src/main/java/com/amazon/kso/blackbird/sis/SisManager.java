package com.amazon.kso.blackbird.sis;

import android.content.Context;

import com.amazon.kso.blackbird.account.AmazonAccountManager;
import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueManager;
import com.amazon.kso.blackbird.clientConfigs.DeviceAttributesManager;
import com.amazon.kso.blackbird.http.MauiSisRequestTask;
import com.amazon.kso.blackbird.http.SisRequestTask;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.metrics.MetricDef;
import com.amazon.kso.blackbird.metrics.Metrics;
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetricDimensions;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;
import com.amazon.kso.blackbird.util.DeviceSettingsUtil;
import com.amazon.kso.blackbird.util.SharedPrefKey;
import com.amazon.kso.blackbird.util.SharedPreferencesUtils;
import com.amazon.minerva.client.api.Predefined;
import com.google.common.base.Optional;
import com.google.common.hash.Hashing;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.commons.lang.StringUtils;

/**
 * Class that has the API methods to send device information to SIS.
 */
public class SisManager {
    /**
     * Lazily created by getInstance and kept for the life of the process, so the fireAd ID
     * baseline below is recorded only once per process.
     */
    private static SisManager instance;
    private static final Logger log = new Logger("kso.SisManager");

    private final Context mContext;
    private final AmazonAccountManager mAccountManager;

    private BlackbirdQueueManager blackbirdQueueManager;

    /**
     * Private constructor that blocks instantiation.
     */
    private SisManager(BlackbirdQueueManager blackbirdQueueManagerInstance, Context context, AmazonAccountManager accountManager) {
        // Recording the current advertising ID here gives hasFireAdIdChanged a baseline. Until a
        // different ID appears in device settings, it reports no change.
        mContext = context;
        mAccountManager = accountManager;
        blackbirdQueueManager = blackbirdQueueManagerInstance;

        // Record the current fireAd ID in Shared Preferences
        updateFireAdIdSharedPref();
    }

    /**
     * A helper method to build the request object required to communicate with SIS API handler
     *
     * @return SisRequest object to be sent to SIS API handler
     */
    private SisRequest buildSisRequest(final SisApiMethod apiMethod) {
        // Collects the advertising ID, hashed Android ID and opt-out flag for one call. It also
        // records the empty-ID metrics under the method's segment, so every request build emits
        // one value for each metric.
        final SisRequestBuilder requestBuilder;
        final String idfa = DeviceSettingsUtil.getAdvertisingIdForUser(mContext);
        // Guava's SHA-1 hex string is always 40 lowercase hex characters.
        final String sha1Udid = Hashing.sha1().hashString(DeviceSettingsUtil.getAndroidIdForUser(mContext),
                StandardCharsets.UTF_8).toString();

        // The auth domain is never set here. It stays null unless SisRequest.setAuthDomain is
        // called later.
        requestBuilder = new SisRequestBuilder()
                .setAppId("SIS_APP_ID_PLACEHOLDER")
                .setAppName("firetvblackbird")
                .setDeviceInfo(SisConstants.SIS_DEVICE_INFO)
                .setOptOut(DeviceSettingsUtil.getOptOutStatusForUser(mContext));

        // An empty advertising ID leaves idfa null in the request instead of an empty string.
        if (!StringUtils.isEmpty(idfa)) {
            requestBuilder.setIdfa(idfa);
            // The counter records 0 when the ID is present and 1 when it is empty, so its sum is
            // the number of requests sent without one.
            reportSisManagerMetrics(BlackbirdMetrics.Blackbird.SIS_EMPTY_IDFA, apiMethod.getMethodSegment(),
                    0);
        } else {
            reportSisManagerMetrics(BlackbirdMetrics.Blackbird.SIS_EMPTY_IDFA, apiMethod.getMethodSegment(),
                    1);
            MinervaMetrics.getMetrics().recordCounterMetric(
                    MinervaBlackbirdMetrics.getMetricsWithDimensions(MinervaBlackbirdMetrics.SIS_EMPTY_IDFA.
                                    getMetricDef(),
                            new HashMap<MinervaMetricDimensions, Object>() {{
                                put(MinervaMetricDimensions.SEGMENT_NAME, apiMethod.getMethodSegment());
                            }}));
        }

        if (!StringUtils.isEmpty(sha1Udid)) {
            requestBuilder.setSha1Udid(sha1Udid);
            reportSisManagerMetrics(BlackbirdMetrics.Blackbird.SIS_EMPTY_UDID, apiMethod.getMethodSegment(),
                    0);
        }
        else {
            reportSisManagerMetrics(BlackbirdMetrics.Blackbird.SIS_EMPTY_UDID, apiMethod.getMethodSegment(),
                    1);
            MinervaMetrics.getMetrics().recordCounterMetric(
                    MinervaBlackbirdMetrics.getMetricsWithDimensions(MinervaBlackbirdMetrics.SIS_EMPTY_UDID.getMetricDef(),
                            new HashMap<MinervaMetricDimensions, Object>() {{
                                put(MinervaMetricDimensions.SEGMENT_NAME, apiMethod.getMethodSegment());
                            }}));
        }

        return requestBuilder.createSisRequest();
    }

    /**
     * Build SIS MAUI requests and schedule the tasks via {@link BlackbirdQueueManager}
     */
    private void executeRegisterOAuth() {
        // No flag or interval check happens here; registerOAuth applies both before calling this
        // method.
        log.info("registerOAuth", "Updating MAUI registerOAuth; Scheduling Task");
        reportSisManagerMetrics(BlackbirdMetrics.Blackbird.EXECUTE_REGISTER_O_AUTH, "", 1);
        MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.EXECUTE_REGISTER_O_AUTH.getMetricDef());

        final SisRequest request = buildSisRequest(SisApiMethod.REGISTER_O_AUTH);

        // Create a new task completion listener that processes MAUI response and updates last checkin time
        MauiSisRequestTask.MauiRefreshStatusListener mauiRefreshStatusListener = new MauiSisRequestTask.MauiRefreshStatusListener() {
            @Override
            public void onCompleted(InputStream responseInputStream) {
                // The response body is not read; every completion callback stamps the current
                // time.
                processMauiResponse();
            }
        };

        MauiSisRequestTask mauiSisRequestTask = new MauiSisRequestTask(mContext,
                request, blackbirdQueueManager, mAccountManager.getAmazonAccountInfo(), SisApiMethod.REGISTER_O_AUTH,
                mauiRefreshStatusListener);
        // Only queued here; the response is handled later on the listener, not in this method.
        blackbirdQueueManager.executeP0Task(mauiSisRequestTask);
    }

    /**
     * Build SIS requests and schedule updateDevInfo tasks via {@link BlackbirdQueueManager}
     */
    private void executeUpdateDevInfo() {
        log.info("updateDevInfo", "Updating SIS with device info (updateDevInfo operation); Scheduling Task");
        reportSisManagerMetrics(BlackbirdMetrics.Blackbird.EXECUTE_UPDATE_DEV_INFO, "", 1);
        MinervaMetrics.getMetrics().recordCounterMetric(
                MinervaBlackbirdMetrics.EXECUTE_UPDATE_DEV_INFO.getMetricDef());
        final SisRequest request = buildSisRequest(SisApiMethod.UPDATE_DEVICE_INFO);

        // Create a new task completion listener that processes SIS response and updates last checkin time
        SisRequestTask.SisRefreshStatusListener refreshStatusListener = new SisRequestTask.SisRefreshStatusListener() {
            @Override
            public void onCompleted(SisResponse sisResponse, SisApiMethod sisApiMethod) {
                processSisResponse(sisResponse, sisApiMethod);
            }
        };

        SisRequestTask sisRequestTask = new SisRequestTask(mContext, request, blackbirdQueueManager,
                mAccountManager.getAmazonAccountInfo(), SisApiMethod.UPDATE_DEVICE_INFO, refreshStatusListener);
        blackbirdQueueManager.executeP0Task(sisRequestTask);
    }

    /**
     * This method provides access to the current {@link SisManager} and is synchronized.
     *
     * @param context context needed to initialize the {@link SisManager}
     * @return SisManager - the shared {@link SisManager} instance.
     */
    public synchronized static SisManager getInstance(Context context, BlackbirdQueueManager queueManager) {
        // Only the first caller's context and queue manager are used; arguments passed on later
        // calls are ignored.
        if (instance == null) {
            instance = new SisManager(queueManager, context, AmazonAccountManager.getInstance(context));
        }
        return instance;
    }

    /**
     * Method to get the Sis Device Id for this profile on the device
     *
     * @param context The Android context.
     * @return The Sis Device Id for this profile, as stored in Shared Preferences.
     */
    public static String getSisDeviceId(Context context) {
        return SharedPreferencesUtils.getStringSharedPrefValue(context, SharedPrefKey.SIS_ID);
    }

    /**
     * Checks whether the Sis Device Id is present on the device for this profile
     *
     * @param context The Android context.
     * @return true if DID is present for this profile on the device, false otherwise.
     */
    public static boolean isSisDeviceIdPresent(Context context) {
        // Both a missing value and an empty string count as no ID.
        return (StringUtils.isNotEmpty(getSisDeviceId(context)));
    }

    /**
     * Save timestamp of successful MAUI updation to shared preferences
     */
    private void processMauiResponse() {
        try {
            // This timestamp is what registerOAuth compares against. A failed write leaves the
            // previous time, so the next call may run again sooner.
            SharedPreferencesUtils.putLongSharedPrefValue(mContext, SharedPrefKey.SIS_REGISTER_O_AUTH_SUCCESS_TIMESTAMP,
                    System.currentTimeMillis());
        } catch (Exception e) {
            log.error("processMauiResponse",
                    "Exception while saving MAUI call time stamp to Shared Preferences", e);
            Metrics.getMetrics().recordCounterMetric(BlackbirdMetrics.Blackbird.ERROR_MAUI_UPDATE_TIMESTAMP);
            MinervaMetrics.getMetrics().recordCounterMetric(
                    MinervaBlackbirdMetrics.ERROR_MAUI_UPDATE_TIMESTAMP.getMetricDef());
        }
    }

    /**
     * Process the SIS response, save the SIS ID if different from what we have currently
     *
     * @param sisResponse SisResponse
     * @param sisApiMethod Which Sis method is responding
     */
    private void processSisResponse(SisResponse sisResponse, SisApiMethod sisApiMethod) {
        try {
            final Optional<String> existingAdId = sisResponse.getAdId();
            // When no SIS ID is stored yet, equals against the stored value is false, so the first
            // ID in a response is always saved. A response without an ID leaves the stored one
            // untouched.
            final boolean sisIdChanged = (existingAdId.isPresent() && !existingAdId.get().equals(getSisDeviceId(mContext)));
            if (sisIdChanged) {
                log.debug("processSisResponse", "SIS ID changed, storing new SIS ID: " + existingAdId.get());
                log.info("processSisResponse", "SIS ID changed, storing new SIS ID");

                // The ID is stored before the config update below, matching the order described on
                // that step.
                SharedPreferencesUtils.putStringSharedPrefValue(mContext, SharedPrefKey.SIS_ID, existingAdId.get());

                // After storing new SIS ID, send updated device configs.
                DeviceAttributesManager deviceAttributesManager =
                        DeviceAttributesManager.getInstance(mContext, mAccountManager);
                deviceAttributesManager.updateClientConfigs();

                Metrics.getMetrics().recordCounterMetric(BlackbirdMetrics.Blackbird.SIS_ID_CHANGED_IN_RESPONSE, 1);
                MinervaMetrics.getMetrics().recordCounterMetric(
                        MinervaBlackbirdMetrics.SIS_ID_CHANGED_IN_RESPONSE.getMetricDef());
            }
            Metrics.getMetrics().recordCounterMetric(BlackbirdMetrics.Blackbird.SIS_ID_CHANGED_IN_RESPONSE, 0);
            final boolean successfulResponseCode = sisResponse.isSuccessful();
            // Both updateDevInfo and generateDid responses reach this point, so a successful
            // generateDid also writes the updateDevInfo timestamp and restarts that interval.
            if (successfulResponseCode) {
                // Successful response. Saving timestamp to SharedPreferences
                reportSisManagerMetrics(BlackbirdMetrics.Blackbird.SIS_SUCCESS_IN_RESPONSE,
                        sisApiMethod.getMethodSegment(), 1);
                MinervaMetrics.getMetrics().recordCounterMetric(
                        MinervaBlackbirdMetrics.getMetricsWithDimensions(
                                MinervaBlackbirdMetrics.SIS_SUCCESS_IN_RESPONSE.getMetricDef(),
                                new HashMap<MinervaMetricDimensions, Object>() {{
                                    put(MinervaMetricDimensions.SEGMENT_NAME, sisApiMethod.getMethodSegment());
                                }},
                                new HashSet<Predefined>() {
                                    {
                                        add(Predefined.MARKETPLACE_ID);
                                        add(Predefined.COUNTRY_OF_RESIDENCE);
                                    }
                                }));
                SharedPreferencesUtils.putLongSharedPrefValue(mContext, SharedPrefKey.SIS_UPDATE_DEV_INFO_SUCCESS_TIMESTAMP,
                        System.currentTimeMillis());
            } else {
                // Report failure in proper SIS Method category
                reportSisManagerMetrics(BlackbirdMetrics.Blackbird.SIS_FAILURE_IN_RESPONSE,
                        sisApiMethod.getMethodSegment() + ":" + sisResponse.getNumericResponseCode(), 1);
                MinervaMetrics.getMetrics().recordCounterMetric(
                        MinervaBlackbirdMetrics.getMetricsWithDimensions(
                                MinervaBlackbirdMetrics.SIS_FAILURE_IN_RESPONSE.getMetricDef(),
                                new HashMap<MinervaMetricDimensions, Object>() {{
                                    put(MinervaMetricDimensions.SEGMENT_NAME, sisApiMethod.getMethodSegment());
                                    put(MinervaMetricDimensions.RESPONSE_CODE, sisResponse.getNumericResponseCode());
                                }},
                                new HashSet<Predefined>() {
                                    {
                                        add(Predefined.MARKETPLACE_ID);
                                        add(Predefined.COUNTRY_OF_RESIDENCE);
                                    }
                                }));
            }
        } catch (Exception e) {
            // Any exception in this block is swallowed here, including one from the client config
            // update, so the listener caller never sees it. An ID already written above stays
            // written.
            log.error("processSisResponse",
                    "Exception when processing updateDevInfo response", e);
            reportSisManagerMetrics(BlackbirdMetrics.Blackbird.ERROR_SIS_UPDATE_TIMESTAMP,
                    sisApiMethod.getMethodSegment(), 1);
            MinervaMetrics.getMetrics().recordCounterMetric(
                    MinervaBlackbirdMetrics.getMetricsWithDimensions(
                            MinervaBlackbirdMetrics.ERROR_SIS_UPDATE_TIMESTAMP.getMetricDef(),
                            new HashMap<MinervaMetricDimensions, Object>() {{
                                put(MinervaMetricDimensions.SEGMENT_NAME, sisApiMethod.getMethodSegment());
                            }},
                            new HashSet<Predefined>() {
                                {
                                    add(Predefined.MARKETPLACE_ID);
                                    add(Predefined.COUNTRY_OF_RESIDENCE);
                                }
                            }));
        }
    }

    /**
     * Publish all instances of provided segmented metric
     *
     * @param metricDef The metric to publish
     * @param marketplaceSegment The segment prefix, such as the calling Sis method
     * @param value The counter value to record
     */
    private void reportSisManagerMetrics(MetricDef metricDef, String marketplaceSegment, int value) {
        String marketplaceId = mAccountManager.hasAmazonAccount() ? mAccountManager.getAmazonAccountInfo().getPfm() : "";
        // The segment and the account's marketplace are joined with ":". A failure with response
        // code 500 yields "<segment>:500:<pfm>". With no segment and no account the field is just
        // ":".
        for (MetricDef metric : BlackbirdMetrics.Blackbird.getMetricsWithFields(metricDef,
                marketplaceSegment + ":" + marketplaceId)) {
            Metrics.getMetrics().recordCounterMetric(metric, value);
        }
    }

    /**
     * Wipe last sync timestamps from shared prefs to ensure we sync after a re-registration.
     */
    public void clearLastSyncTimeStamps() {
        try {
            // Both keys are cleared in one try block. If removing the first throws, the second is
            // left in place.
            SharedPreferencesUtils.removeSharePrefValue
                    (mContext, SharedPrefKey.SIS_REGISTER_O_AUTH_SUCCESS_TIMESTAMP);
            SharedPreferencesUtils.removeSharePrefValue
                    (mContext, SharedPrefKey.SIS_UPDATE_DEV_INFO_SUCCESS_TIMESTAMP);
        } catch (Exception e) {
            log.error("clearLastSyncTimeStamps",
                    "Exception while clearing SIS timestamps in Shared Preferences", e);
            Metrics.getMetrics().recordCounterMetric(BlackbirdMetrics.Blackbird.ERROR_CLEARING_SIS_TIMESTAMPS);
            MinervaMetrics.getMetrics().recordCounterMetric(
                    MinervaBlackbirdMetrics.ERROR_CLEARING_SIS_TIMESTAMPS.getMetricDef());
        }
    }

    /**
     * Generate SIS device identifier.
     */
    public void generateSisDeviceIdentifier() {
        // The Arcus flag is checked first, so a disabled flag stops generation even for a profile
        // with no ID.
        if (!isGenerateDidArcusEnabled()) {
            log.debug("generateSisDeviceIdentifier",
                    "Skipping SIS ID generation based on the configuration set in Arcus");
            return;
        }

        // Generation runs once per profile: a successful response stores the ID, which makes later
        // calls return here.
        if (isSisDeviceIdPresent()) {
            log.debug("generateSisDeviceIdentifier",
                    "Skipping SIS ID generation since this profile already has SIS ID");
            return;
        }
        else {
            log.info("generateSisDeviceIdentifier",
                    "Proceeding with SIS ID generation since device does not have SIS ID for this profile");
        }

        // The metrics are recorded before the request is queued, so they count attempts, not
        // successes.
        reportSisManagerMetrics(BlackbirdMetrics.Blackbird.EXECUTE_GENERATE_DID, "", 1);
        MinervaMetrics.getMetrics().recordCounterMetric(
                MinervaBlackbirdMetrics.getMetricsWithDimensions(
                        MinervaBlackbirdMetrics.EXECUTE_GENERATE_DID.getMetricDef(),
                        new HashSet<Predefined>() {
                            {
                                add(Predefined.MARKETPLACE_ID);
                                add(Predefined.COUNTRY_OF_RESIDENCE);
                            }
                        }));

        final SisRequest request = buildSisRequest(SisApiMethod.GENERATE_DID);

        // Create a new task completion listener that processes SIS response and updates last checkin time
        SisRequestTask.SisRefreshStatusListener refreshStatusListener = new SisRequestTask.SisRefreshStatusListener() {
            @Override
            public void onCompleted(SisResponse sisResponse, SisApiMethod sisApiMethod) {
                processSisResponse(sisResponse, sisApiMethod);
            }
        };

        final SisRequestTask sisRequestTask = new SisRequestTask(mContext, request, blackbirdQueueManager,
                mAccountManager.getAmazonAccountInfo(), SisApiMethod.GENERATE_DID, refreshStatusListener);
        blackbirdQueueManager.executeP0Task(sisRequestTask);
    }

    /**
     * @return Returns last time successful sync to MAUI was called
     */
    long getLastRegisterOAuthTime() {
        return SharedPreferencesUtils.getLongSharedPrefValue(mContext, SharedPrefKey.SIS_REGISTER_O_AUTH_SUCCESS_TIMESTAMP);
    }

    /**
     * @return Returns last time a SIS call responded successfully
     */
    long getLastUpdateDevInfoTime() {
        return SharedPreferencesUtils.getLongSharedPrefValue(mContext, SharedPrefKey.SIS_UPDATE_DEV_INFO_SUCCESS_TIMESTAMP);
    }

    /**
     * Compares the current advertising ID from device settings to the fireAd stored in Shared Preferences
     *
     * @return true if the FireAdId has changed, false otherwise
     */
    public boolean hasFireAdIdChanged() {
        final String idFromSharedPref = SharedPreferencesUtils.getStringSharedPrefValue(mContext,
                SharedPrefKey.FIRE_AD_ID);
        // An empty or missing stored value gives false, so a change is never reported before a
        // first ID is saved. A null current ID against a non-empty stored one gives true. This
        // method does not update the stored value.
        return (!StringUtils.isEmpty(idFromSharedPref) &&
                (!idFromSharedPref.equals(DeviceSettingsUtil.getAdvertisingIdForUser(mContext))));
    }

    /**
     * Fetch boolean indicating GenerateDid opt-out configuration in Arcus
     */
    boolean isGenerateDidArcusEnabled() {
        // The flag is read on every call, so a config change takes effect at the next call without
        // a restart.
        boolean generateDidArcusEnabledFlag = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD)
                .getBoolean(BlackbirdArcusManagedProperty.GENERATE_DID_ENABLED);
        log.debug("generateDid", "GenerateDid enabled based on the configuration set in Arcus : " +
                generateDidArcusEnabledFlag);
        return generateDidArcusEnabledFlag;
    }

    /**
     * Fetch boolean indicating whether to call SIS MAUI registerOAuth API
     */
    boolean isRegisterOAuthArcusEnabled() {
        boolean registerOAuthArcusEnabledFlag = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD)
                .getBoolean(BlackbirdArcusManagedProperty.REGISTER_O_AUTH_ENABLED);
        log.debug("registerOAuth",
                "RegisterOAuth enabled based on the configuration set in Arcus : "
                        + registerOAuthArcusEnabledFlag);
        return registerOAuthArcusEnabledFlag;
    }

    /**
     * @return true if DID info is populated on the device, false otherwise
     */
    boolean isSisDeviceIdPresent() {
        return isSisDeviceIdPresent(mContext);
    }

    /**
     * @return Returns the updateDevInfo Arcus flag boolean
     */
    boolean isUpdateDevInfoArcusEnabled() {
        boolean updateDevInfoArcusEnabledFlag = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD)
                .getBoolean(BlackbirdArcusManagedProperty.UPDATE_DEV_INFO_ENABLED);
        log.debug("updateDevInfo",
                "UpdateDevInfo enabled based on the configuration set in Arcus : "
                        + updateDevInfoArcusEnabledFlag);
        return updateDevInfoArcusEnabledFlag;
    }

    /**
     * Call SIS MAUI registerOAuth if enabled and appropriate amount of time has passed since last call
     */
    public void registerOAuth() {
        if (!isRegisterOAuthArcusEnabled()) return;

        final long lastUpdateThreshold = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD)
                .getLong(BlackbirdArcusManagedProperty.REGISTER_O_AUTH_INTERVAL_MS);

        // Skips while less than the interval has passed since the last stored success. With an
        // interval of 86400000 and a last call 3600000 ms ago, the call is skipped. If the clock
        // moves backwards the difference is negative and the call is skipped too. An interval of
        // zero or less never skips.
        final boolean currentDataIsRecent = ((System.currentTimeMillis() - getLastRegisterOAuthTime())
                < lastUpdateThreshold);

        if (currentDataIsRecent) {
            log.debug("registerOAuth", "Skipping MAUI registerOAuth as information is already recent");
            return;
        }
        executeRegisterOAuth();
    }

    /**
     * Call SIS updateDevInfo if enabled and appropriate amount of time has passed since last call
     */
    public void updateDevInfo() {
        if (!isUpdateDevInfoArcusEnabled()) return;

        final long lastUpdateThreshold = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD)
                .getLong(BlackbirdArcusManagedProperty.UPDATE_DEV_INFO_INTERVAL_MS);

        // Same rule as registerOAuth, timed from the last successful response of either
        // updateDevInfo or generateDid.
        final boolean currentDataIsRecent = ((System.currentTimeMillis() - getLastUpdateDevInfoTime())
                < lastUpdateThreshold);

        if (currentDataIsRecent) {
            log.info("updateDevInfo", "Skipping SIS updateDevInfo as information is already recent");
            return;
        }
        executeUpdateDevInfo();
    }

    /**
     * Record latest fireAd ID in Shared Preferences
     */
    public void updateFireAdIdSharedPref() {
        final String latestFireAdId = DeviceSettingsUtil.getAdvertisingIdForUser(mContext);
        try {
            // Even an empty or null ID is stored, which makes hasFireAdIdChanged return false
            // until a non-empty ID is saved.
            SharedPreferencesUtils.putStringSharedPrefValue(mContext, SharedPrefKey.FIRE_AD_ID, latestFireAdId);
        } catch (Exception e) {
            log.error("hasFireAdIdChanged",
                    "Exception while saving latest fireAd ID in Shared Preferences", e);
            Metrics.getMetrics().recordCounterMetric(BlackbirdMetrics.Blackbird.ERROR_SAVING_CHANGED_FIRE_AD_ID);
            MinervaMetrics.getMetrics().recordCounterMetric(
                    MinervaBlackbirdMetrics.ERROR_SAVING_CHANGED_FIRE_AD_ID.getMetricDef());
        }
    }
}
