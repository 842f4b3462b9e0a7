/*
 * Runs one SIS API call as a queued network task. It fills in account info if none was given and
 * sets the request's auth domain. It then builds the URL from a region-keyed endpoint map (falling
 * back to the NA entry) plus the method's path segment and the request's query parameters. The GET
 * is retried with SIS_* backoff settings from remote config. A parsed JSON body is handed to the
 * listener with the method, and a failure metric is recorded when the call fails while no SIS
 * device id is stored.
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
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;
import com.amazon.kso.blackbird.sis.SisApiMethod;
import com.amazon.kso.blackbird.sis.SisManager;
import com.amazon.kso.blackbird.sis.SisRequest;
import com.amazon.kso.blackbird.sis.SisResponse;
import com.amazon.kso.blackbird.sis.SisUtils;
import com.amazon.kso.blackbird.util.AmazonRegion;
import com.amazon.kso.blackbird.util.RetryDelayHelper;
import com.amazon.kso.blackbird.util.Utils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

import okhttp3.HttpUrl;

import org.apache.commons.lang.StringUtils;

/**
 * Sends a SIS request and hands the parsed response to a listener
 */

public class SisRequestTask extends NetworkTask {

    private static final Logger log = new Logger("kso. SisRequestTask");

    private final SisApiMethod mSisApiMethod;
    /**
     * Null until performInBackground builds the URL, so toString shows "null" before then.
     */
    private String mUrl;
    private final SisRequest mSisRequest;
    private final SisRefreshStatusListener mListener;
    private final Context mContext;
    /**
     * Not final: when null at construction, it is filled in on the background thread.
     */
    private AmazonAccountInfo mAccountInfo;

    public SisRequestTask(final Context context,
                          final SisRequest sisRequest,
                          final BlackbirdQueueManager blackbirdQueueManager,
                          final AmazonAccountInfo accountInfo,
                          final SisApiMethod apiMethod,
                          final SisRefreshStatusListener listener) {
        // Set task name according to which SIS api method it is responsible for
        super(blackbirdQueueManager, getSimpleName(apiMethod.getMethodSegment()));
        mContext = context;
        mSisRequest = sisRequest;
        mSisApiMethod = apiMethod;
        mListener = listener;
        mAccountInfo = accountInfo;
    }

    /**
     * Called only with a non-null SisResponse, that is, only when the body was parsed
     * successfully.
     */
    public interface SisRefreshStatusListener {
        void onCompleted(SisResponse response, SisApiMethod method);
    }

    private static String getSimpleName(final String methodSegment) {
        // The method segment is appended with no separator, unlike ReportUrlTask, which inserts
        // "_".
        return Utils.getSimpleNameFromClassName(SisRequestTask.class.getName()) + methodSegment;
    }

    public static Map<String, String> getSisEndPointMap() {
        // Read from remote config on each call; generateRequestUrl may call it twice when falling
        // back.
        return ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getMap(BlackbirdArcusManagedProperty.SIS_END_POINT_MAP);
    }

    HttpUrl generateRequestUrl(SisRequest sisRequest, AmazonAccountInfo accountInfo) {
        // A null account gives region "", which is looked up like any other key. Whenever the
        // lookup yields null or an empty value, the NA entry is used instead.
        final String region = accountInfo != null ? accountInfo.getRegionId() : "";
        String baseUrl = getSisEndPointMap().get(region);
        if (StringUtils.isEmpty(baseUrl)) {
            // User's region is not supported, use NA endpoint as default
            baseUrl = getSisEndPointMap().get(AmazonRegion.NA.getName());
        }

        // The chosen base URL must be a valid http or https URL. HttpUrl.parse returns null
        // otherwise, and the next line would then throw.
        final HttpUrl parsed = HttpUrl.parse(baseUrl);
        final HttpUrl.Builder builder = parsed.newBuilder();
        builder.addPathSegment(mSisApiMethod.getMethodSegment());

        final Map<String, String> params = sisRequest.getQueryParameters();
        // Parameters are added in the map's iteration order and percent-encoded by the builder.
        for (final Map.Entry<String, String> param : params.entrySet()) {
            builder.addQueryParameter(param.getKey(), param.getValue());
        }

        return builder.build();
    }

    @Override
    protected void onPostExecute(final Void unused) {
        super.onPostExecute(unused);
        log.info("onPostExecute", "SisRequestTask for " + mSisApiMethod + " completed: " + getUniqueId());
    }
    @Override
    public boolean isAccountInfoNeeded(){
        // True until account info is present, either from the constructor or after
        // performInBackground fetches it.
        return this.mAccountInfo == null;
    }

    @Override
    public Void performInBackground() {
        if (isAccountInfoNeeded()) {
            // May still yield null; generateRequestUrl then falls back to the NA endpoint.
            mAccountInfo = AmazonAccountManager.getInstance(mContext).getAmazonAccountInfo();
        }
        // The auth domain is set on the shared request before generateRequestUrl reads its query
        // parameters, so the URL is built from the updated request.
        mSisRequest.setAuthDomain(SisUtils.getAuthDomain(mAccountInfo));
        mUrl = generateRequestUrl(mSisRequest, mAccountInfo).toString();
        final SisHttpRequest r = new SisHttpRequest();
        // The result code is not kept. The listener is this task's only output, and the
        // makeRequest override records the failure metric.
        r.makeRequest(Uri.parse(mUrl));
        return null;
    }

    @Override
    public String toString() {
        return " url :" + mUrl + super.toString();
    }

    protected class SisHttpRequest extends HttpRetryRequest {

        public SisHttpRequest() {
            super(HttpConnectionContext.builder().build(),
                    RetryDelayHelper.builder()
                            .baseTimeout(ArcusManager.getInstance(ArcusManagerType.BLACKBIRD)
                                    .getInteger(BlackbirdArcusManagedProperty.SIS_RETRY_BACKOFF_T_MS))
                            .maxRetryCount(ArcusManager.getInstance(ArcusManagerType.BLACKBIRD)
                                    .getInteger(BlackbirdArcusManagedProperty.SIS_RETRY_BACKOFF_ATTEMPTS))
                            .jitterMax(ArcusManager.getInstance(ArcusManagerType.BLACKBIRD)
                                    .getInteger(BlackbirdArcusManagedProperty.SIS_JITTER_MAX_MS))
                            .jitterMin(ArcusManager.getInstance(ArcusManagerType.BLACKBIRD)
                                    .getInteger(BlackbirdArcusManagedProperty.SIS_JITTER_MIN_MS))
                            .build(),
                    SisRequestTask.this);
        }

        @Override
        protected HttpURLConnection connect(final Uri reqUri) throws IOException {
            final HttpURLConnection conn = HttpManager
                    .createNonAuthenticatedHttpGetConnection(reqUri, mHttpConnectionContext);
            this.mCoralRequestId = AviaryHttpUtils.assignCoralId(conn);
            return conn;
        }

        @Override
        protected String getTaskName() {
            return SisRequestTask.this.getSimpleName();
        }

        @Override
        protected void processResponse(final InputStream InputStream) {
            SisResponse sisResponse = null;
            final ObjectMapper objectMapper = new ObjectMapper();
            // Parses dates in the response such as "Tue, 3 Jun 2008 11:05:30 GMT". The US locale
            // keeps day and month names parseable whatever the device locale.
            objectMapper.setDateFormat(new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US));
            try {
                sisResponse =
                        objectMapper.readValue(InputStream, SisResponse.class);
                log.info("processResponse", "Processed the response, received the response code : "
                        + sisResponse.getNumericResponseCode() + " " + sisResponse.toString());
            } catch (IOException e) {
                log.error("processResponse", "Exception while processing SIS Response, " + getUniqueId());
            }

            // On an IOException the response stays null and the listener is not called, so the
            // caller hears nothing for a failed parse.
            if (sisResponse != null) {
                mListener.onCompleted(sisResponse, mSisApiMethod);
            }
        }

        @Override
        protected void sendOutput(final URLConnection conn) {

        }

        @Override
        public HttpResultCode makeRequest(Uri uri) {
            // Wraps the inherited retrying request and returns its result unchanged.
            final HttpResultCode result = super.makeRequest(uri);
            // The metric is recorded only when the call did not succeed and the device has no
            // stored SIS device id; a failure with an id present records nothing here.
            if (result != HttpResultCode.SUCCEEDED && !SisManager.isSisDeviceIdPresent(mContext)) {
                BlackbirdMetrics.Blackbird.recordCounterMetrics(BlackbirdMetrics.Blackbird.SIS_FAILURE_WITH_EMPTY_SIS_ID);
                MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.SIS_FAILURE_WITH_EMPTY_SIS_ID.getMetricDef());
            }
            return result;
        }
    }
}
