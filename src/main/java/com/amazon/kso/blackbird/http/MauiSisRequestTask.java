/*
 * A queued network task that sends a SIS request to the Maui service over HTTP POST and hands the
 * raw response stream to a listener. performInBackground loads account info if the constructor got
 * none, then sets the request's auth domain and picks a regional endpoint from a remotely managed
 * map. It then builds the inner MauiHttpRequest, whose retry loop (from HttpRetryRequest) calls
 * connect, sendOutput and processResponse. Retry timing comes from managed config values. Account
 * info and the auth domain must both be set before the inner request runs, because connect and the
 * JSON body read them.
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
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;
import com.amazon.kso.blackbird.sis.SisApiMethod;
import com.amazon.kso.blackbird.sis.SisManager;
import com.amazon.kso.blackbird.sis.SisRequest;
import com.amazon.kso.blackbird.sis.SisUtils;
import com.amazon.kso.blackbird.util.AmazonRegion;
import com.amazon.kso.blackbird.util.RetryDelayHelper;
import com.amazon.kso.blackbird.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import okhttp3.HttpUrl;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task to send the SIS request over HTTP using the Maui service.
 */
public class MauiSisRequestTask extends NetworkTask {
    private static final Logger log = new Logger("kso. " + Utils.getSimpleNameFromClassName(MauiSisRequestTask.class.getName()));
    private final SisRequest mSisRequest;
    /**
     * Set only in performInBackground, so toString shows null until the task has run.
     */
    private String mUrl;
    /**
     * Null here means performInBackground fetches the account itself; it is not final because that
     * fetch replaces it.
     */
    private AmazonAccountInfo mAccountInfo;
    private final Context mContext;
    private final MauiRefreshStatusListener mListener;

    public MauiSisRequestTask(final Context context, final SisRequest sisRequest, final BlackbirdQueueManager queueManager,
            final AmazonAccountInfo accountInfo, final SisApiMethod sisApiMethod, final MauiRefreshStatusListener mListener) {
        // The task name is this class's simple name followed by the API method segment, so each
        // SIS method gets its own name for task-tagged metrics.
        super(queueManager, getSimpleName(sisApiMethod.getMethodSegment()));
        this.mContext = context;
        this.mSisRequest = sisRequest;
        this.mListener = mListener;
        this.mAccountInfo = accountInfo;
    }

    public static Map<String, String> getMauiEndPointMap() {
        return ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getMap(BlackbirdArcusManagedProperty.MAUI_END_POINT_MAP);
    }

    private static String getSimpleName(final String sisApiMethodSegment) {
        return Utils.getSimpleNameFromClassName(MauiSisRequestTask.class.getName()) + sisApiMethodSegment;
    }

    /**
     * Looks up the endpoint for the account's region. If the map has no entry or an empty string
     * for that region, it falls back to the NA region's entry.
     */
    HttpUrl generateRequestUrl(final AmazonAccountInfo accountInfo) {
        String region = accountInfo.getRegionId();
        String endPoint = getMauiEndPointMap().get(region);
        endPoint = StringUtils.isEmpty(endPoint) ? getMauiEndPointMap().get(AmazonRegion.NA.getName()) : endPoint;
        final HttpUrl baseUrl = HttpUrl.parse(endPoint);
        final HttpUrl requestUrl = baseUrl.newBuilder().build();
        return requestUrl;
    }

    @Override
    public boolean isAccountInfoNeeded() {
        return mAccountInfo == null;
    }

    @Override
    protected void onPostExecute(final Void aVoid) {
        super.onPostExecute(aVoid);
        log.debug("onPostExecute", "MauiSisRequestTask completed: " + getUniqueId());
    }

    @Override
    public Void performInBackground() {
        // The account is fetched here on the worker thread rather than in the constructor when
        // none was supplied.
        if (isAccountInfoNeeded()) {
            mAccountInfo = AmazonAccountManager.getInstance(mContext).getAmazonAccountInfo();
        }
        // This must run before the request is sent, because sendOutput writes the auth domain as
        // the "aud" field.
        mSisRequest.setAuthDomain(SisUtils.getAuthDomain(mAccountInfo));
        mUrl = generateRequestUrl(mAccountInfo).toString();
        // The inner request captures mAccountInfo at construction, so it has to be built after the
        // lazy fetch above.
        final HttpRetryRequest httpRequest = new MauiHttpRequest(mAccountInfo);
        log.info("performInBackground", "MauiSisRequestTask Making IU call :" + mUrl);
        // The returned result code is dropped; callers see the outcome only through the listener
        // and the recorded metrics.
        httpRequest.makeRequest(Uri.parse(mUrl));
        return null;
    }

    @Override
    public String toString() {
        return " url :" + mUrl + super.toString();
    }

    /**
     * Receives the response body stream from processResponse, on the thread running the request.
     */
    public interface MauiRefreshStatusListener {
        void onCompleted(final InputStream inputStream);
    }

    protected class MauiHttpRequest extends HttpRetryRequest {
        private final AmazonAccountInfo mAccountInfo;

        public MauiHttpRequest(final AmazonAccountInfo accountInfo) {
            // Base delay, maximum retry count and jitter bounds are read from managed config on
            // each construction. Passing the outer task lets HttpRetryRequest name metrics by it
            // and call checkConnectivity after failures that may be connection issues.
            super(HttpConnectionContext.builder().build(),
                    RetryDelayHelper.builder().baseTimeout(ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getInteger(BlackbirdArcusManagedProperty.MAUI_RETRY_BACKOFF_T_MS))
                            .maxRetryCount(ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getInteger(BlackbirdArcusManagedProperty.MAUI_RETRY_BACKOFF_ATTEMPTS))
                            .jitterMax(ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getInteger(BlackbirdArcusManagedProperty.MAUI_JITTER_MAX_MS))
                            .jitterMin(ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getInteger(BlackbirdArcusManagedProperty.MAUI_JITTER_MIN_MS)).build(),
                    MauiSisRequestTask.this);
            this.mAccountInfo = accountInfo;
        }

        @Override
        protected HttpURLConnection connect(final Uri uri) throws ProtocolException {
            final HttpURLConnection httpUrlConnection = HttpManager.createHttpPostConnection(uri, mAccountInfo, mHttpConnectionContext, mContext);
            // The stored request id appears in the retry log lines of
            // HttpRetryRequest.makeRequest.
            mCoralRequestId = AviaryHttpUtils.assignCoralId(httpUrlConnection);
            return httpUrlConnection;
        }

        @Override
        protected String getTaskName() {
            return MauiSisRequestTask.this.getSimpleName();
        }

        @Override
        public HttpResultCode makeRequest(Uri url) {
            final HttpResultCode resultCode = super.makeRequest(url);
            // The extra failure metric is recorded only when the final result is not SUCCEEDED and
            // the device has no stored SIS device id.
            if (!HttpResultCode.SUCCEEDED.equals(resultCode) && !SisManager.isSisDeviceIdPresent(mContext)) {
                BlackbirdMetrics.Blackbird.recordCounterMetrics(BlackbirdMetrics.Blackbird.MAUI_SIS_FAILURE_WITH_EMPTY_SIS_ID);
                MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.
                        MAUI_SIS_FAILURE_WITH_EMPTY_SIS_ID.getMetricDef());
            }
            return resultCode;
        }

        @Override
        protected void processResponse(InputStream inputStream) {
            // An IOException from reading the stream for the debug log is printed and not
            // rethrown, so the request still completes normally.
            try {
                mListener.onCompleted(inputStream);
                log.debug("processResponse", "Response from MAUI for RegisterOAuth call: " + IOUtils.toString(inputStream, StandardCharsets.UTF_8));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void sendOutput(URLConnection urlConnection) throws IOException {
            OutputStream outputStream = null;
            try {
                outputStream = urlConnection.getOutputStream();
                final JSONObject requestJson = new JSONObject();
                // The JSON body uses short keys: "dt" is always "android", and "dinfo" carries the
                // device info as a string holding its JSON text.
                BlackbirdJsonProcessor.putNonEmptyValueInJSON(requestJson, "dt", "android");
                BlackbirdJsonProcessor.putNonEmptyValueInJSON(requestJson, "app", mSisRequest.getAppName());
                BlackbirdJsonProcessor.putNonEmptyValueInJSON(requestJson, "aud", mSisRequest.getAuthDomain());
                BlackbirdJsonProcessor.putNonEmptyValueInJSON(requestJson, "appId", mSisRequest.getAppId());
                BlackbirdJsonProcessor.putNonEmptyValueInJSON(requestJson, "idfa", mSisRequest.getIdfa());
                BlackbirdJsonProcessor.putNonEmptyValueInJSON(requestJson, "dinfo", BlackbirdJsonProcessor.writeJsonAsString(mSisRequest.getDeviceInfo()));
                // "shaudid" is added only when the managed Android-id support flag is on.
                if (ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getBoolean(BlackbirdArcusManagedProperty.ANDROID_ID_SUPPORT_ENABLED)) {
                    BlackbirdJsonProcessor.putNonEmptyValueInJSON(requestJson, "shaudid", mSisRequest.getSha1Udid());
                }
                // Unlike the other fields, "oo" is put directly, so the opt-out flag is written on
                // every request.
                requestJson.put("oo", mSisRequest.isOptOut());
                byte[] inputData = requestJson.toString().getBytes("UTF-8");
                outputStream.write(inputData);
            } catch (JSONException e) {
                log.error("sendOutput", "Error putting data in json object");
            } finally {
                closeStream(outputStream);
            }
        }
    }
}
