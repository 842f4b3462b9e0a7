/*
 * Runs as a queued network task that asks a remote ad service for ads for a set of placements and
 * passes the resulting list to a handler. performInBackground looks up account info if it is
 * absent and reads a per-marketplace switch map from Arcus config. Only when request data has an
 * ad list and the switch is "ON" does it call fetchFromServer, which builds a RealtimeHttpRequest
 * and records request counters per placement. The inner request opens a POST connection with
 * headers and writes a body built from mRequestData. On a response it deserializes ads into the
 * shared blackbirdAds list under the task's lock, and the handler gets that list in a finally
 * block.
 */
package com.amazon.kso.blackbird.http;

import android.content.Context;
import android.net.Uri;

import com.amazon.kso.blackbird.account.AmazonAccountInfo;
import com.amazon.kso.blackbird.account.AmazonAccountManager;
import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueManager;
import com.amazon.kso.blackbird.blackbirdQueues.NetworkTask;
import com.amazon.kso.blackbird.json.BlackbirdJsonProcessor;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.metrics.MetricDef;
import com.amazon.kso.blackbird.metrics.Metrics;
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetricDimensions;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;
import com.amazon.kso.blackbird.service.AdRequestData;
import com.amazon.kso.blackbird.service.DevicePartnerIdManager;
import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.amazon.kso.blackbird.util.AmazonMarketplace;
import com.amazon.kso.blackbird.util.AmazonRegionMarketPlace;
import com.amazon.kso.blackbird.util.RetryDelayHelper;
import com.amazon.kso.blackbird.util.Utils;
import com.amazon.minerva.client.api.Predefined;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;

/**
 * Task that fetches ads from the server using the real-time ad refresh strategy
 *
 */
public class RealtimeAdRefreshTask extends NetworkTask {
    /**
     * The logger tag is "kso." followed by the simple class name that Utils derives from the full
     * class name.
     */
    private static final Logger LOGGER = new Logger("kso." + Utils.getSimpleNameFromClassName(RealtimeAdRefreshTask.class.getName()));

    /**
     * Supplies the retry, backoff and jitter values read in RealtimeHttpRequest's constructor.
     */
    private final ArcusManager arcusManager = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD);
    private final String REALTIME = "RealTime";

    private final Context mContext;
    /**
     * Passed back unchanged to the handler as its start time.
     */
    private final long mStartOnCreateNano;
    private IRealTimeAdRefreshHandler mHandler;
    /**
     * May be null at construction; performInBackground fills it in before any use that needs it.
     */
    private AmazonAccountInfo mAccountInfo;

    /**
     * Written by processResponse while holding the task's monitor and read by the finally block in
     * performInBackground. It starts as an empty list, so the handler gets a list even when no
     * response replaces it.
     */
    private List<BlackbirdAd> blackbirdAds = new ArrayList<BlackbirdAd>();
    private AdRequestData mRequestData;
    /**
     * Forwarded as a header on every connection the request opens.
     */
    private String mCompetitiveSeparationPrId;

    public RealtimeAdRefreshTask(BlackbirdQueueManager queueManager, AmazonAccountInfo accountInfo, Context context,
                                 AdRequestData requestData, IRealTimeAdRefreshHandler handler, long startOnCreateNano, String competitiveSeparationPrId) {
        // The task's name passed to NetworkTask is the same simple class name used for the logger
        // tag.
        super(queueManager, Utils.getSimpleNameFromClassName(RealtimeAdRefreshTask.class.getName()));
        mContext = context;
        mRequestData = requestData;
        mStartOnCreateNano = startOnCreateNano;
        mHandler = handler;
        mAccountInfo = accountInfo;
        mCompetitiveSeparationPrId = competitiveSeparationPrId;
    }

    /**
     * Requests ads from the server; the response is deserialized by {@link RealtimeHttpRequest}
     */
    private void fetchFromServer() {
        LOGGER.info("fetchFromServer", "Running Realtime Ad Refresh Task: " + getUniqueId());
        // The service URI is derived from the account info, so mAccountInfo must already be
        // resolved; performInBackground does this before calling here.
        Uri dtServiceUri = HttpManager.getDtAdUri(mAccountInfo);
        // A new request object is built on each call, so it picks up the current account info and
        // the retry settings the config holds at that moment.
        HttpRetryRequest httpRequest = new RealtimeHttpRequest(mAccountInfo);
        httpRequest.makeRequest(dtServiceUri);
    }

    /**
     * Indicates whether we have a null account info.
     *
     * @return boolean on null account info
     */
    @Override
    public boolean isAccountInfoNeeded() {
        return mAccountInfo == null;
    }

    /**
     * Resolves the account and checks the marketplace switch, then fetches ads and counts
     * requests. The handler is notified whether or not a request was made.
     */
    @Override
    public Void performInBackground() {
        LOGGER.debug("performInBackground", "Executing in background: " + getUniqueId());
        String marketPlaceName;
        boolean stopAviary;
        try {
            // A lazy lookup lets the task be queued before account info is known.
            if (isAccountInfoNeeded()) {
                mAccountInfo = AmazonAccountManager.getInstance(mContext).getAmazonAccountInfo();
            }

            // The region name of the account's marketplace is the key looked up in the switch map.
            marketPlaceName = AmazonRegionMarketPlace.getAmazonRegion(mAccountInfo.getPfm()).getName();
            ArcusManager arcusManager = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD);
            Map<String, String> aviaryMasterSwitchMap = arcusManager.getMap(BlackbirdArcusManagedProperty.AVIARY_MASTER_SWITCH_MAP);
            // stopAviary is true when the key is missing or its value is anything but exactly
            // "ON". The comparison is case-sensitive, so a value of "on" or "OFF" also stops the
            // request.
            stopAviary = !aviaryMasterSwitchMap.containsKey(marketPlaceName) || !"ON".equals(aviaryMasterSwitchMap.get(marketPlaceName));

            // If there is no list to request from server, there is no need to run this task.
            if (mRequestData.getAds() != null && !stopAviary) {
                fetchFromServer();
                // When the screen is off, one extra counter is recorded per task run, on top of
                // the per-placement counters below.
                if (Utils.getDeviceScreenState(mContext.getApplicationContext()).equals("SCREEN_OFF")) {
                    Metrics.getMetrics().recordCounterMetrics(BlackbirdMetrics.Blackbird.getMetricsWithFields(
                            BlackbirdMetrics.Blackbird.AdRequestToAviary,
                            "GetAds", "RealTime:SCREEN_OFF"));
                    MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(
                            MinervaBlackbirdMetrics.AdRequestToAviary.getMetricDef(),
                            new HashMap<MinervaMetricDimensions, Object>() {
                                {
                                    put(MinervaMetricDimensions.API_NAME,
                                            "GetAds");
                                    put(MinervaMetricDimensions.STRATEGY,
                                            "RealTime");
                                    put(MinervaMetricDimensions.SCREEN_STATE, "SCREEN_OFF");
                                    // This counter covers the whole request rather than one
                                    // placement, so its placement dimension is the fixed "EMPTY".
                                    put(MinervaMetricDimensions.PLACEMENT_NAME, "EMPTY");
                                }
                            },
                            new HashSet<Predefined>() {
                                {
                                    add(Predefined.MARKETPLACE_ID);
                                    add(Predefined.COUNTRY_OF_RESIDENCE);
                                }
                            }));
                }

                // The marketplace name for the account's PFM is the first field of each legacy
                // counter below.
                String marketPlaceIdStr = AmazonMarketplace.getNameForPFM(mAccountInfo.getPfm());
                for (final AdRequestData.AdRequest adToRequest : mRequestData.getAds()) {
                    // A set is used so that identical MetricDefs collapse before they are counted.
                    Set<MetricDef> dimensions = new HashSet<MetricDef>();
                    dimensions.addAll(BlackbirdMetrics.Blackbird.getMetricsWithFields(BlackbirdMetrics.Blackbird.AdRequestToAviary,
                            marketPlaceIdStr, adToRequest.getPlacementName()));

                    // The country-of-residence copy is skipped when it is null or empty or when it
                    // equals the marketplace name, so one request is not counted twice under the
                    // same key.
                    if (!Strings.isNullOrEmpty(mAccountInfo.getCor()) && !mAccountInfo.getCor().equals(marketPlaceIdStr)) {
                        dimensions.addAll(BlackbirdMetrics.Blackbird.getMetricsWithFields(BlackbirdMetrics.Blackbird.AdRequestToAviary,
                                mAccountInfo.getCor(), adToRequest.getPlacementName()));
                    }
                    MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(
                            MinervaBlackbirdMetrics.AdRequestToAviary.getMetricDef(),
                            new HashMap<MinervaMetricDimensions, Object>() {
                                {
                                    put(MinervaMetricDimensions.API_NAME,
                                            "GetAds");
                                    put(MinervaMetricDimensions.STRATEGY,
                                            "RealTime");
                                    // The screen state is read again for each placement, so it
                                    // reflects the moment the metric is recorded.
                                    put(MinervaMetricDimensions.SCREEN_STATE, Utils.getDeviceScreenState(mContext.getApplicationContext()));
                                    put(MinervaMetricDimensions.PLACEMENT_NAME, adToRequest.getPlacementName());
                                }
                            }));
                    // Each distinct MetricDef for this placement is counted once. With a country
                    // of residence different from the marketplace, that makes two counters per
                    // placement; otherwise one.
                    for (MetricDef metricDef : dimensions) {
                        Metrics.getMetrics().recordCounterMetric(metricDef);
                    }
                }
            } else {
                // Reached when the request data has no ad list or the marketplace switch is not
                // "ON"; no network call is made.
                LOGGER.debug("performInBackground", "No list to request from server task will do nothing., task: "
                        + getUniqueId());
            }
            LOGGER.debug("performInBackground", "StopAviary ? " + stopAviary);
        } finally {
            // The finally block calls the handler even when an earlier step throws, and the
            // exception still propagates afterwards.
            mHandler.updateAds(mStartOnCreateNano, blackbirdAds);
        }
        return null;
    }

    /**
     * Both sendOutput and recordMetrics read mRequestData when they run, so a replacement affects
     * any later request body and any later missing-placement count.
     */
    protected void setRequestData(AdRequestData requestData) {
        mRequestData = requestData;
    }

    public interface IRealTimeAdRefreshHandler {
        /**
         * Receives the start time given to the task and the ads list as it stands when
         * performInBackground finishes.
         */
        public void updateAds(long startTimeNanoSeconds, List<BlackbirdAd> ads);
    }

    /**
     * A retry request whose connect, sendOutput and processResponse are the hooks HttpRetryRequest
     * calls. It uses the outer task's context, request data and separation id.
     */
    protected class RealtimeHttpRequest extends HttpRetryRequest {
        private static final String REFRESH_STRATEGY_NAME = "RealTime";
        /**
         * Passed as the last argument to addAviaryHeaders.
         */
        private static final boolean DISABLE_PIROUETTE = false;
        private final AmazonAccountInfo mAccountInfo;

        public RealtimeHttpRequest(AmazonAccountInfo accountInfo) {
            // Backoff base, maximum retry count and jitter bounds are read from Arcus once, when
            // the request is built. The outer task is passed as the owner of the request.
            super(HttpConnectionContext.builder().build(), RetryDelayHelper.builder()
                    .baseTimeout(arcusManager.getInteger(BlackbirdArcusManagedProperty.AVIARY_RETRY_BACKOFF_T))
                    .maxRetryCount(arcusManager.getInteger(BlackbirdArcusManagedProperty.AVIARY_RETRY_BACKOFF_ATTEMPTS))
                    .jitterMax(arcusManager.getInteger(BlackbirdArcusManagedProperty.AVIARY_JITTER_MAX))
                    .jitterMin(arcusManager.getInteger(BlackbirdArcusManagedProperty.AVIARY_JITTER_MIN))
                    .build(),
                    RealtimeAdRefreshTask.this);
            mAccountInfo = accountInfo;
        }

        @Override
        protected HttpURLConnection connect(Uri uri) throws IOException {
            // Each call opens a new connection, sets the ad service headers, screen state and
            // separation id, and stores a newly assigned coral id in mCoralRequestId.
            HttpURLConnection connection = HttpManager.createNonAuthenticatedHttpPostConnection(uri, mHttpConnectionContext);
            AviaryHttpUtils.addAviaryHeaders(connection, mAccountInfo, mContext, REFRESH_STRATEGY_NAME, DISABLE_PIROUETTE);
            AviaryHttpUtils.populateScreenStateHeaders(connection, mContext.getApplicationContext());
            AviaryHttpUtils.setAviaryCompetitiveSeparationPrId(connection, mCompetitiveSeparationPrId);
            mCoralRequestId = AviaryHttpUtils.assignCoralId(connection);
            return connection;
        }

        @Override
        protected String getTaskName() {
            // Reports the outer task's simple name rather than this inner class's name.
            return RealtimeAdRefreshTask.this.getSimpleName();
        }

        @Override
        protected void processResponse(InputStream responseStream) {
            LOGGER.debug("processResponse", "Processing response for task: " + RealtimeAdRefreshTask.this.getUniqueId());

            // Locks on the outer task so the cancellation check and the write to blackbirdAds
            // happen together with respect to other code that synchronizes on the task. A
            // cancelled task keeps its previous list and records no response metrics.
            synchronized (RealtimeAdRefreshTask.this) {
                if (RealtimeAdRefreshTask.this.isCancelled()) {
                    return;
                }
                // The result may be null or empty; recordMetrics reports a null result as a
                // deserialization exception and an empty one as a no-ads result.
                blackbirdAds = BlackbirdJsonProcessor.deserializeResponsePolymorphically(responseStream, mContext);
                recordMetrics(blackbirdAds);
            }
        }

        @Override
        protected void sendOutput(URLConnection connection) throws IOException {
            OutputStream outputStream = null;
            try {
                outputStream = connection.getOutputStream();
                // The body is built from mRequestData at send time, after the connection's headers
                // are set.
                byte[] data = AviaryHttpUtils.generateAdRequestBody(mRequestData, mContext, mAccountInfo);
                // The full header and body dump is logged only when debug logs are enabled.
                if (Utils.showDebugLogs()) {
                    LOGGER.debug("sendOutput", "Connect to " + connection.getURL() + " with these headers and body:" +
                            ", x-amzn-blackbird-app-version: " + connection.getRequestProperty("x-amzn-blackbird-app-version") +
                            ", x-amzn-blackbird-apk-version: " + connection.getRequestProperty("x-amzn-blackbird-apk-version") +
                            ", x-amzn-blackbird-os-version: " + connection.getRequestProperty("x-amzn-blackbird-os-version") +
                            ", x-amzn-blackbird-cor: " + connection.getRequestProperty("x-amzn-blackbird-cor") +
                            ", x-amzn-blackbird-pfm: " + connection.getRequestProperty("x-amzn-blackbird-pfm") +
                            ", x-amzn-blackbird-sis-device-id: " + connection.getRequestProperty("x-amzn-blackbird-sis-device-id") +
                            ", x-amzn-blackbird-sha1-udid: " + connection.getRequestProperty("x-amzn-blackbird-sha1-udid") +
                            ", x-amzn-blackbird-idfa: " + connection.getRequestProperty("x-amzn-blackbird-idfa") +
                            ", x-amzn-blackbird-opt-out: " + connection.getRequestProperty("x-amzn-blackbird-opt-out") +
                            ", x-amzn-dadettransponder-protocol-version: " + connection.getRequestProperty("x-amzn-dadettransponder-protocol-version") +
                            ", x-amzn-dadettransponder-istest: " + connection.getRequestProperty("x-amzn-dadettransponder-istest") +
                            ", x-amzn-accept-language: " + connection.getRequestProperty("x-amzn-accept-language") +
                            ", x-amzn-launcher-apk-version: " + connection.getRequestProperty("x-amzn-launcher-apk-version") +
                            ", x-amzn-blackbird-device-type: " + connection.getRequestProperty("x-amzn-blackbird-device-type") +
                            ", x-amzn-blackbird-device-serial-number: " + connection.getRequestProperty("x-amzn-blackbird-device-serial-number") +
                            ", x-amzn-blackbird-refresh-strategy: " + connection.getRequestProperty("x-amzn-blackbird-refresh-strategy") +
                            ", x-amzn-blackbird-screen-state: " + connection.getRequestProperty("x-amzn-blackbird-screen-state") +
                            ", x-amzn-blackbird-pirouette-enabled: " + connection.getRequestProperty("x-amzn-blackbird-pirouette-enabled") +
                            ", x-amzn-naatyam-partner-id: " + connection.getRequestProperty("x-amzn-naatyam-partner-id") +
                            ", x-amzn-blackbird-pr-id: " + connection.getRequestProperty("x-amzn-blackbird-pr-id") +
                            ", x-amzn-blackbird-directed-id: " + connection.getRequestProperty("x-amzn-blackbird-directed-id") +
                            ", x-amzn-blackbird-pcon-state: " + connection.getRequestProperty("x-amzn-blackbird-pcon-state") +
                            ", x-amzn-blackbird-pcon-viewing-restrictions: " + connection.getRequestProperty("x-amzn-blackbird-pcon-viewing-restrictions") +
                            ", request body: " + IOUtils.toString(data));
                }
                outputStream.write(data);
            } finally {
                // The output stream is closed in the finally block, so it is closed even when
                // building the body or writing it throws.
                closeStream(outputStream);
            }
        }

        /**
         * Decrements the count for a key, lowercased with the default locale so matching ignores
         * case. An absent key is ignored, and a count of 1 removes the key, so the map keeps only
         * keys that still have a positive count.
         */
        private void removeFromCounterMap(String key, Map<String, Integer> counterMap) {
            key = key.toLowerCase(Locale.getDefault());
            if (!counterMap.containsKey(key)) {
                return;
            }
            int count = counterMap.get(key);
            if (count == 1) {
                counterMap.remove(key);
            } else {
                counterMap.put(key, count - 1);
            }
        }

        /**
         * Increments the count for a lowercased key, starting at 1 when the key is new. Together
         * with removeFromCounterMap this gives a multiset.
         */
        private void addToCounterMap(String key, Map<String, Integer> counterMap) {
            key = key.toLowerCase(Locale.getDefault());
            if (!counterMap.containsKey(key)) {
                counterMap.put(key, 1);
            } else {
                counterMap.put(key, counterMap.get(key) + 1);
            }
        }

        /**
         * Record metrics for missing/present ads
         */
        private void recordMetrics(List<BlackbirdAd> ads) {
            if (ads == null || ads.isEmpty()) {
                Set<MetricDef> metricDef = new HashSet<MetricDef>();
                String marketPlaceIdStr = AmazonMarketplace.getNameForPFM(mAccountInfo.getPfm());
                metricDef.addAll(BlackbirdMetrics.Blackbird.getMetricsWithFields(
                        (ads == null ? BlackbirdMetrics.Blackbird.RealtimeDeserializeAviaryResponseException : BlackbirdMetrics.Blackbird.RealtimeNoAdsReturnedFromAviary),
                        marketPlaceIdStr));
                MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(
                        ads == null ? MinervaBlackbirdMetrics.RealtimeDeserializeAviaryResponseException.getMetricDef() :
                                MinervaBlackbirdMetrics.RealtimeNoAdsReturnedFromAviary.getMetricDef(),
                        new HashMap<MinervaMetricDimensions, Object>() {
                            {
                                put(MinervaMetricDimensions.API_NAME,
                                        "GetAds");
                            }
                        },
                        new HashSet<Predefined>() {
                            {
                                add(Predefined.MARKETPLACE_ID);
                                add(Predefined.COUNTRY_OF_RESIDENCE);
                            }
                        }));

                // This uses the same rule as the request counters: the country-of-residence copy
                // is added only when it is non-empty and differs from the marketplace name.
                if (!Strings.isNullOrEmpty(mAccountInfo.getCor()) && !mAccountInfo.getCor().equals(marketPlaceIdStr)) {
                    metricDef.addAll(BlackbirdMetrics.Blackbird.getMetricsWithFields(
                            (ads == null ? BlackbirdMetrics.Blackbird.RealtimeDeserializeAviaryResponseException : BlackbirdMetrics.Blackbird.RealtimeNoAdsReturnedFromAviary),
                            mAccountInfo.getCor()));
                }
                Metrics.getMetrics().recordCounterMetrics(metricDef);
            } else {
                // The partner metrics are recorded only when at least one ad came back.
                DevicePartnerIdManager.getInstance(mContext).recordMainAdDevicePartnerMetrics(Utils.getSimpleNameFromClassName(getClass().getName()));
                //Iterate through the arrays to see which ad role and placement name did not return results from Aviary
                HashMap<String, Integer> becMissingAdRole = Maps.newHashMap();
                HashMap<String, Integer> becMissingPlacement = Maps.newHashMap();
                for (AdRequestData.AdRequest adToRequest : mRequestData.getAds()) {
                    addToCounterMap(adToRequest.getAdRole(), becMissingAdRole);
                    addToCounterMap(adToRequest.getPlacementName(), becMissingPlacement);
                }

                // Returned ads whose placement was not requested are ignored by
                // removeFromCounterMap.
                for (BlackbirdAd ad : ads) {
                    LOGGER.debug("processResponse", "Processing response", "Ad Details", ad);
                    removeFromCounterMap(ad.getAdRole().toString(), becMissingAdRole);
                    removeFromCounterMap(ad.getPlacementName(), becMissingPlacement);
                }

                for (final Map.Entry<String, Integer> placemententry : becMissingPlacement.entrySet()) {
                    MetricDef metricDef = BlackbirdMetrics.Blackbird.getMetricWithFields(BlackbirdMetrics.Blackbird.MissingPlacementFromAviary,
                            placemententry.getKey());
                    // The legacy counter is incremented by the number of missing requests for this
                    // placement. The Minerva counter below is recorded once per placement.
                    Metrics.getMetrics().recordCounterMetric(metricDef, placemententry.getValue());
                    MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(
                            MinervaBlackbirdMetrics.MissingPlacementFromAviary.getMetricDef(),
                            new HashMap<MinervaMetricDimensions, Object>() {
                                {
                                    put(MinervaMetricDimensions.PLACEMENT_NAME,
                                            placemententry.getKey());
                                }
                            }));
                }
            }
        }
    }
}
