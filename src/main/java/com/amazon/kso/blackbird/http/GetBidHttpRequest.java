/*
 * Requests bids by posting request data as JSON to a configured endpoint, then hands the parsed
 * response or an error type to a listener. The constructor reads the per-socket timeouts, the
 * endpoint and the total-timeout bounds from the APS Arcus configuration. run() checks the app id
 * and slots, runs makeRequest on a private single-thread executor and waits at most mTotalTimeout,
 * then maps the result code to an ErrorType. processResponse stores the parsed body in
 * mResponseData, which run's finally block reads once before logging, recording an error metric
 * and calling the listener. The overridden connection steps each time themselves and record that
 * time to both metric systems.
 */
package com.amazon.kso.blackbird.http;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.amazon.kso.blackbird.aps.request.GetBidRequestData;
import com.amazon.kso.blackbird.aps.response.ErrorType;
import com.amazon.kso.blackbird.aps.response.GetBidResponseData;
import com.amazon.kso.blackbird.aps.response.ResponseSlot;
import com.amazon.kso.blackbird.arcus.ApsArcusManagedProperty;
import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.json.BlackbirdGsonProcessor;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetricDimensions;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;
import com.amazon.kso.blackbird.util.Utils;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Contains utilities needed to fetch bids from the server.
 */
public class GetBidHttpRequest extends HttpRequest implements Runnable {
    /**
     * log_3p is used only in run's finally block, and only for requests whose isTest value is
     * "true".
     */
    private static final Logger log = new Logger("kso.GetBidHttpRequest");
    private static final Logger log_3p = new Logger("GetBidHttpRequest_3p");

    /**
     * Bundle key holding the requested total timeout.
     */
    private static final String PROP_TIMEOUT = "timeout";

    /**
     * Shut down at the end of run(), so each instance serves one run; a second run would have
     * submit rejected, and that lands in the generic catch as TASK_UNEXPECTED.
     */
    private final ExecutorService mSingleThreadExecutor = Executors.newSingleThreadExecutor();
    private final String mAppName;
    private final GetBidRequestData mRequestData;
    /**
     * Milliseconds that run() waits for the worker, already reduced by the configured delta.
     */
    private final long mTotalTimeout;
    private final Listener mListener;
    private final String mEndpoint;
    /**
     * Written by processResponse on the executor thread. Volatile because run()'s finally block
     * also reads it after a timeout, while the worker may still be running; it is read once there.
     */
    private volatile GetBidResponseData mResponseData;
    /**
     * Set only inside run(); null means no error was found, including a SUCCEEDED result whose
     * body was null or carried no error type.
     */
    private ErrorType mErrorType;

    /**
     * @param params Bundle with {@link GetBidRequestData} inside. The timeout may
     * also be provided as a key value pair.
     */
    public GetBidHttpRequest(final String appName,
                             final Context context,
                             final Bundle params,
                             final Listener listener) {
        // Bundle.getLong returns 0 for a missing key, and the other constructor replaces 0 with
        // the configured default unless the configured minimum is 0 or less.
        this(appName, new GetBidRequestData(context, params), listener, params.getLong(PROP_TIMEOUT));
    }

    /**
     * Takes prebuilt request data, so no Context or Bundle is needed; all timeouts and the
     * endpoint still come from Arcus.
     */
    GetBidHttpRequest(final String appName,
                      final GetBidRequestData requestData,
                      final Listener listener,
                      final long timeout) {
        // These bound single socket operations, separately from mTotalTimeout, which bounds the
        // whole request in run().
        super(HttpConnectionContext.builder()
                .httpConnectionTimeoutMs(ArcusManager.getInstance(ArcusManagerType.APS)
                        .getInteger(ApsArcusManagedProperty.GET_BID_HTTP_CONNECTION_TIMEOUT))
                .httpReadTimeoutMs(ArcusManager.getInstance(ArcusManagerType.APS)
                        .getInteger(ApsArcusManagedProperty.GET_BID_HTTP_READ_TIMEOUT))
                .build());
        mAppName = appName;
        mRequestData = requestData;
        mListener = listener;
        final long totalTimeoutMin = ArcusManager.getInstance(ArcusManagerType.APS).getLong(
                ApsArcusManagedProperty.GET_BID_HTTP_TOTAL_TIMEOUT_MIN);
        final long totalTimeoutMax = ArcusManager.getInstance(ArcusManagerType.APS).getLong(
                ApsArcusManagedProperty.GET_BID_HTTP_TOTAL_TIMEOUT_MAX);
        long waitForResultTimeoutDelta =
                ArcusManager.getInstance(ArcusManagerType.APS).getLong(ApsArcusManagedProperty.GET_BID_HTTP_TOTAL_TIMEOUT_DELTA);
        // With min 500 and delta 500, a 500 ms request would otherwise get a total timeout of 0,
        // so the delta is dropped in that case.
        if (waitForResultTimeoutDelta >= totalTimeoutMin) {
            // The delta must stay below the minimum total timeout.
            waitForResultTimeoutDelta = 0;
        }
        mEndpoint = ArcusManager.getInstance(ArcusManagerType.APS)
                .getString(ApsArcusManagedProperty.GET_BID_ENDPOINT);
        // Bounds are inclusive, and the delta is subtracted from the default too. Example with min
        // 200, max 3000, default 1000, delta 50: timeout 800 gives 750; timeout 5000 or a missing
        // 0 gives 950.
        mTotalTimeout = ((timeout >= totalTimeoutMin && timeout <= totalTimeoutMax)
                ? timeout : ArcusManager.getInstance(ArcusManagerType.APS).getLong(ApsArcusManagedProperty.GET_BID_HTTP_TOTAL_TIMEOUT_DEFAULT))
                - waitForResultTimeoutDelta;
        log.debug("Constructor", "New GetBidHttpRequest constructed",
                "Endpoint", mEndpoint, "TotalTimeout", mTotalTimeout);
        // The effective total timeout is recorded as a dimension, so each distinct value is
        // counted separately.
        BlackbirdMetrics.Blackbird.recordCounterMetrics(BlackbirdMetrics.Blackbird.GET_BID_TOTAL_TIMEOUT,
                new String[]{mAppName, String.valueOf(mTotalTimeout)});
    }

    @Override
    protected HttpURLConnection connect(final Uri url) throws IOException {
        // nanoTime start passed to both timer metrics and used for the debug log below.
        final long startTime = System.nanoTime();
        final HttpURLConnection urlConnection =
                HttpManager.createNonAuthenticatedHttpPostConnection(url, mHttpConnectionContext);
        // Stores the id that AviaryHttpUtils assigns to this connection in the inherited
        // mCoralRequestId, before connect() is called.
        mCoralRequestId = AviaryHttpUtils.assignCoralId(urlConnection);
        urlConnection.connect();
        // Dividing by 1,000,000 turns nanoseconds into whole milliseconds with truncation:
        // 2,499,999 ns logs as 2ms.
        log.debug("connect", "Time elapsed for establishing connection: "
                + (System.nanoTime() - startTime) / 1000000 + "ms");
        BlackbirdMetrics.Blackbird.recordTimerMetrics(
                BlackbirdMetrics.Blackbird.GET_BID_REQUEST_CONNECTION_TIME, startTime, mAppName);
        // The double-brace map is an anonymous HashMap subclass that holds a reference to this
        // request; its only entry is the app name.
        MinervaMetrics.getMetrics().recordTimerMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(
                MinervaBlackbirdMetrics.GET_BID_REQUEST_CONNECTION_TIME.getMetricDef(), new HashMap<MinervaMetricDimensions, Object>() {{
                    put(MinervaMetricDimensions.APP_NAME, mAppName);
                }}), startTime);
        return urlConnection;
    }

    @Override
    protected int getResponseCode(final HttpURLConnection urlConnection) throws IOException {
        final long startTime = System.nanoTime();
        // Can block until the server's status line arrives, which is bounded by the configured
        // read timeout.
        final int responseCode = urlConnection.getResponseCode();
        log.debug("getResponseCode", "Time elapsed for getting responseCode: "
                + (System.nanoTime() - startTime) / 1000000 + "ms");
        BlackbirdMetrics.Blackbird.recordTimerMetrics(BlackbirdMetrics.Blackbird.GET_BID_REQUEST_GET_RESPONSE_CODE_TIME,
                startTime, mAppName);
        MinervaMetrics.getMetrics().recordTimerMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(
                MinervaBlackbirdMetrics.GET_BID_REQUEST_GET_RESPONSE_CODE_TIME.getMetricDef(), new HashMap<MinervaMetricDimensions, Object>() {{
                    put(MinervaMetricDimensions.APP_NAME, mAppName);
                }}), startTime);
        return responseCode;
    }

    @Override
    protected String getTaskName() {
        // The task name comes from this class's name rather than a fixed string.
        return Utils.getSimpleNameFromClassName(GetBidHttpRequest.class.getName());
    }

    /**
     * Retrieves the total time allocated for a http request to both construct the connection
     * and wait for the server to send a response back.
     *
     * @return Total timeout in milliseconds.
     */
    long getTotalTimeout() {
        // Returns the value after range checking and delta subtraction, not the value the caller
        // passed in.
        return mTotalTimeout;
    }

    @Override
    protected void processResponse(final InputStream inputStream) throws IOException {

        final long startTime = System.nanoTime();
        // Reads the whole body into memory as UTF-8; the debug log below prints the full body.
        final String responseData = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
        log.debug("processResponse", "Reading response data", "Response data", responseData);
        // Gson returns null for an empty body, and malformed JSON throws the unchecked
        // JsonSyntaxException, which skips the metrics below. The volatile write lets run's
        // finally block on the other thread see the result.
        mResponseData = BlackbirdGsonProcessor.getGson().fromJson(responseData, GetBidResponseData.class);
        log.debug("processResponse", "Time elapsed for processing response: "
                + (System.nanoTime() - startTime) / 1000000 + "ms");
        BlackbirdMetrics.Blackbird.recordTimerMetrics(
                BlackbirdMetrics.Blackbird.GET_BID_REQUEST_PROCESS_RESPONSE_TIME, startTime, mAppName);
        MinervaMetrics.getMetrics().recordTimerMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(
                MinervaBlackbirdMetrics.GET_BID_REQUEST_PROCESS_RESPONSE_TIME.getMetricDef(), new HashMap<MinervaMetricDimensions, Object>() {{
                    put(MinervaMetricDimensions.APP_NAME, mAppName);
                }}), startTime);
        // Counted only once parsing has returned without throwing.
        BlackbirdMetrics.Blackbird.recordCounterMetrics(BlackbirdMetrics.Blackbird.GET_BID_RESPONSE_RECEIVED,
                new String[]{mAppName});
        MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(
                MinervaBlackbirdMetrics.GET_BID_RESPONSE_RECEIVED.getMetricDef(), new HashMap<MinervaMetricDimensions, Object>() {{
                    put(MinervaMetricDimensions.APP_NAME, mAppName);
                }}));
    }

    @Override
    public void run() {
        // Measures from before validation, so the request-time metric and the test-mode elapsed
        // log include the queueing and the wait.
        final long startTime = System.nanoTime();
        try {
            // Declared outside the inner try so the catch blocks can cancel it; it stays null on
            // the validation paths, so no cancel is attempted there.
            Future<HttpResultCode> result = null;
            try {
                // isEmpty is true for null or "". The app id is checked first, so a request
                // missing both the app id and the slots reports only EMPTY_APP_ID; neither invalid
                // branch makes a network call, but the finally block still calls the listener.
                if (StringUtils.isEmpty(mRequestData.getAppId())) {
                    mErrorType = ErrorType.EMPTY_APP_ID;
                    BlackbirdMetrics.Blackbird.recordCounterMetrics(
                            BlackbirdMetrics.Blackbird.GET_BID_SERVICE_INVALID_3P_REQUEST_COUNT,
                            new String[]{mAppName, mErrorType.name()});
                    MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(
                            MinervaBlackbirdMetrics.GET_BID_SERVICE_INVALID_3P_REQUEST_COUNT.getMetricDef(),
                            new HashMap<MinervaMetricDimensions, Object>() {{
                                put(MinervaMetricDimensions.NAME, mAppName);
                                put(MinervaMetricDimensions.ERROR_TYPE, mErrorType.name());
                            }}));
                } else if (mRequestData.getSlots() == null) {
                    mErrorType = ErrorType.NO_VALID_SLOT;
                    BlackbirdMetrics.Blackbird.recordCounterMetrics(
                            BlackbirdMetrics.Blackbird.GET_BID_SERVICE_INVALID_3P_REQUEST_COUNT,
                            new String[]{mAppName, mErrorType.name()});
                    MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(
                            MinervaBlackbirdMetrics.GET_BID_SERVICE_INVALID_3P_REQUEST_COUNT.getMetricDef(),
                            new HashMap<MinervaMetricDimensions, Object>() {{
                                put(MinervaMetricDimensions.NAME, mAppName);
                                put(MinervaMetricDimensions.ERROR_TYPE, mErrorType.name());
                            }}));
                } else {
                    // Running makeRequest on the executor is what lets this thread give up after
                    // mTotalTimeout while the HTTP work continues elsewhere.
                    result = mSingleThreadExecutor.submit(new Callable<HttpResultCode>() {
                        @Override
                        public HttpResultCode call() {
                            return makeRequest(Uri.parse(mEndpoint));
                        }
                    });
                    // Blocks for up to mTotalTimeout ms. A timeout throws TimeoutException; an
                    // exception inside makeRequest comes back wrapped in ExecutionException and
                    // reaches the generic catch.
                    HttpResultCode resultCode = result.get(mTotalTimeout, TimeUnit.MILLISECONDS);
                    // Recorded only when a result came back within the total timeout.
                    BlackbirdMetrics.Blackbird.recordTimerMetrics(
                            BlackbirdMetrics.Blackbird.GET_BID_REQUEST_TIME, startTime, mAppName);
                    MinervaMetrics.getMetrics().recordTimerMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(
                            MinervaBlackbirdMetrics.GET_BID_REQUEST_TIME.getMetricDef(), new HashMap<MinervaMetricDimensions, Object>() {{
                                put(MinervaMetricDimensions.APP_NAME, mAppName);
                            }}), startTime);
                    log.info("run", "The GetBidHttpRequest execution has finished", "Result code", resultCode);
                    switch (resultCode) {
                        case SUCCEEDED:
                            // On success the error type comes from the response body itself, so a
                            // body that reports an error still ends as an error here.
                            if (mResponseData != null) {
                                mErrorType = mResponseData.getErrorType();
                            }
                            break;
                        // Connection, read and general request timeouts all become SOCKET_TIMEOUT,
                        // which is separate from TASK_TIMEOUT for the total-timeout wait.
                        case FAILED_TIMEOUT:
                        case FAILED_CONNECTION_TIMEOUT:
                        case FAILED_READ_TIMEOUT:
                            mErrorType = ErrorType.SOCKET_TIMEOUT;
                            break;
                        case CLIENT_ERROR:
                        case FAILED_WRITING_DATA:
                            mErrorType = ErrorType.BAD_REQUEST;
                            break;
                        case SERVER_ERROR:
                        case FAILED_SERVER_IS_DOWN:
                            mErrorType = ErrorType.SERVER_ERROR;
                            break;
                        case FAILED_RETRIEVING_DATA:
                            mErrorType = ErrorType.BAD_RESPONSE;
                            break;
                        // Covers every other HttpResultCode value.
                        default:
                            mErrorType = ErrorType.UNEXPECTED;
                            break;
                    }
                }
            } catch (TimeoutException e) {
                log.error("run", "The GetBidHttpRequest execution has timed out", e);
                // The worker may still be running; cancel(true) interrupts its thread but does not
                // wait for it to stop.
                mErrorType = ErrorType.TASK_TIMEOUT;
                if (result != null) {
                    result.cancel(true);
                }
            } catch (Exception e) {
                log.error("run", "Unexpected exception occurred", e);
                mErrorType = ErrorType.TASK_UNEXPECTED;
                if (result != null) {
                    result.cancel(true);
                }
            }
        } finally {
            // shutdown() accepts no new tasks but lets a task that is still running finish, after
            // which the executor's thread can end.
            mSingleThreadExecutor.shutdown();
            // A single read means the test logs and the listener see the same value. After a
            // timeout it can still be non-null if the worker finished just before this read, so
            // the listener gets both data and TASK_TIMEOUT.
            final GetBidResponseData responseData = mResponseData;
            // Test mode only when isTest is exactly the lowercase string "true"; String.equals is
            // case-sensitive, so "TRUE" does not match.
            if (Boolean.TRUE.toString().equals(mRequestData.getIsTest())) {
                // Appending "" turns a null app id or null slots into the text "null" for the log.
                log_3p.info("run", "Request information",
                        "App Id", mRequestData.getAppId() + "",
                        "Slots", mRequestData.getSlots() + "");
                if (responseData != null) {
                    // Slots and each slot's key-value map are null-checked, so a partial response
                    // is logged as far as it goes.
                    if (responseData.getSlots() != null) {
                        for (final ResponseSlot slot : responseData.getSlots()) {
                            if (slot.getKeyValuePair() != null) {
                                for (final Map.Entry<String, String> entry : slot.getKeyValuePair().entrySet()) {
                                    log_3p.info("run", "Received slot",
                                            entry.getKey(), entry.getValue());
                                }
                            }
                        }
                    }
                    for (final Map.Entry<String, String> entry : responseData.getExtras().entrySet()) {
                        log_3p.info("run", "Received extra information",
                                entry.getKey(), entry.getValue());
                    }
                }
                // mErrorType is printed in test mode whichever branch set it: validation, the
                // result-code mapping or a catch.
                if (mErrorType != null) {
                    log_3p.warn("run", "Error occurred during getting bids",
                            "Error message", mErrorType);
                }
                log_3p.info("run", "Time elapsed: "
                        + (System.nanoTime() - startTime) / 1000000 + "ms");
            }
            // Counted for every non-null error type, so a request rejected during validation is
            // counted here as well as in the invalid-request metric.
            if (mErrorType != null) {
                BlackbirdMetrics.Blackbird.recordCounterMetrics(
                        BlackbirdMetrics.Blackbird.GET_BID_ERROR, new String[]{mAppName, mErrorType.name()});
                MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(
                        MinervaBlackbirdMetrics.GET_BID_ERROR.getMetricDef(), new HashMap<MinervaMetricDimensions, Object>() {{
                            put(MinervaMetricDimensions.APP_NAME, mAppName);
                            put(MinervaMetricDimensions.ERROR_TYPE, mErrorType.name());
                        }}));
            }
            // The listener is optional. When present it is called on the thread that ran run(),
            // not on the executor thread, including after validation failures and timeouts.
            if (mListener != null) {
                mListener.onCompleted(responseData, mErrorType);
            }
        }
    }

    @SneakyThrows
    @Override
    protected void sendOutput(final URLConnection urlConnection) {
        final long startTime = System.nanoTime();
        final OutputStream outputStream = urlConnection.getOutputStream();
        final Gson gson = BlackbirdGsonProcessor.getGson();
        // Serializes the whole request-data object with the shared Gson instance, the same one
        // processResponse uses.
        final String dataToWrite = gson.toJson(mRequestData);
        log.debug("sendOutput", "Writing request data", "Request data", dataToWrite);
        // Encoded as UTF-8, the same charset processResponse uses for the reply.
        outputStream.write(dataToWrite.getBytes(Charset.forName("UTF-8")));
        // The stream is closed before the timer is read, so the send metric includes the close.
        closeStream(outputStream);
        log.debug("sendOutput", "Time elapsed for sending output stream: "
                + (System.nanoTime() - startTime) / 1000000 + "ms");
        BlackbirdMetrics.Blackbird.recordTimerMetrics(
                BlackbirdMetrics.Blackbird.GET_BID_REQUEST_SEND_OUTPUT_TIME, startTime, mAppName);
        MinervaMetrics.getMetrics().recordTimerMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(
                MinervaBlackbirdMetrics.GET_BID_REQUEST_SEND_OUTPUT_TIME.getMetricDef(), new HashMap<MinervaMetricDimensions, Object>() {{
                    put(MinervaMetricDimensions.APP_NAME, mAppName);
                }}), startTime);
        // Counted only after the write and close completed without throwing.
        BlackbirdMetrics.Blackbird.recordCounterMetrics(BlackbirdMetrics.Blackbird.GET_BID_REQUEST_SENT,
                new String[]{mAppName});
        MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(
                MinervaBlackbirdMetrics.GET_BID_REQUEST_SENT.getMetricDef(), new HashMap<MinervaMetricDimensions, Object>() {{
                    put(MinervaMetricDimensions.APP_NAME, mAppName);
                }}));
    }

    void setResponseData(final GetBidResponseData responseData) {
        // Writes the same volatile field that processResponse sets, skipping stream reading,
        // parsing and their metrics.
        mResponseData = responseData;
    }

    /**
     * A listener for {@link GetBidHttpRequest}.
     */
    public interface Listener {

        /**
         * The method will be called when the request is completed.
         *
         * @param responseData The response data.
         * @param errorType    The error.
         */
        void onCompleted(final GetBidResponseData responseData,
                         final ErrorType errorType);
    }
}
