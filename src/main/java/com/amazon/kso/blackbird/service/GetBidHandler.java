/*
 * Receives get-bid IPC messages and admits or rejects each one, then runs admitted requests on a
 * fixed pool of worker threads. handleMessage checks, in order, the reply Messenger, the data
 * bundle, the foreground flag, the global in-flight cap and a per-uid cap read from ArcusManager;
 * each rejection with a reply Messenger gets an error reply through sendErrorMessage. An admitted
 * request is counted in both mTotalRequestCounter and the uid's entry in mRequestCounterPerApp,
 * then wrapped in a GetBidHttpRequest whose MessengerCallback builds the reply bundle, sends it to
 * the caller and releases both counts in its finally block. The counters are the only state shared
 * between handleMessage and the callbacks, which may run on other threads.
 */
package com.amazon.kso.blackbird.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.SparseArray;

import com.amazon.kso.blackbird.aps.response.ErrorType;
import com.amazon.kso.blackbird.aps.response.GetBidResponseData;
import com.amazon.kso.blackbird.arcus.ApsArcusManagedProperty;
import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.http.GetBidHttpRequest;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetricDimensions;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;
import com.amazon.kso.blackbird.util.NamedThreadFactory;
import com.amazon.kso.blackbird.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The GetBidHandler receives messages from the GetBidService, and takes action based on the data of
 * Message received. It will create a GetBidHttpRequest and process the response.
 */

class GetBidHandler extends Handler {
    private static final Logger log = new Logger("kso." + GetBidHandler.class.getSimpleName());

    /**
     * Used to resolve the caller's name from its uid, to read this package's APK version, and
     * handed to every GetBidHttpRequest.
     */
    private final Context mContext;

    /**
     * Serves both as the pool size and as the admission cap checked against mTotalRequestCounter,
     * so admitted, unfinished requests stay at or below the number of worker threads.
     */
    private final int GET_BID_MAX_REQUEST_COUNT = 20;
    private final ExecutorService mExecutorService =
            Executors.newFixedThreadPool(
                    GET_BID_MAX_REQUEST_COUNT,
                    new NamedThreadFactory(GetBidHandler.class.getSimpleName()));
    /**
     * Count of admitted requests whose callback has not yet finished; raised only after every
     * check in handleMessage passes and lowered in MessengerCallback's finally block.
     */
    private final AtomicInteger mTotalRequestCounter = new AtomicInteger(0);
    /**
     * One counter per caller uid, created at zero on that uid's first request and not removed by
     * the code here; the map is locked for the put and for the read in decrementRequest, while the
     * counts themselves change through AtomicInteger.
     */
    private final SparseArray<AtomicInteger> mRequestCounterPerApp = new SparseArray<>();

    /**
     * Create a new GetBidHandler instance with Context.
     *
     * @param ctx android Context.
     */
    GetBidHandler(Context ctx) {
        mContext = ctx;
    }

    /**
     * Reply key for error text, used both for rejections in sendErrorMessage and for request
     * errors in MessengerCallback.
     */
    private static final String PROP_ERROR_MSG = "errorMsg";
    /**
     * Request key that must be present and true; a missing key and a false value are both
     * rejected.
     */
    private static final String PROP_IS_FOREGROUND = "isForeground";

    /**
     * This object implements the GetBidHttpRequest.Listener interface to respond to
     * the onCompleted callback.
     */
    class MessengerCallback implements GetBidHttpRequest.Listener {
        /**
         * Reply key under which the response's key/value bundles are placed; one MessengerCallback
         * is made per admitted request, carrying the caller's identity and the receive time taken
         * in handleMessage.
         */
        private static final String PROP_KVP = "kvp";

        private final Messenger replyToMessenger;
        private final int uid;
        private final String name;
        private final long startNanoTime;
        private final String apkVersion;

        public MessengerCallback(int uid, String name, Messenger replyToMessenger, long startNanoTime, String apkVersion) {
            this.uid = uid;
            this.name = name;
            this.replyToMessenger = replyToMessenger;
            this.startNanoTime = startNanoTime;
            this.apkVersion = apkVersion;
        }

        /**
         * The callback function is called when response is received.
         *
         * @param getBidResponseData The getBidResponseData object.
         * @param errorType          The type of error.
         */
        @Override
        public void onCompleted(GetBidResponseData getBidResponseData, ErrorType errorType) {
            // The finally block releases this request's counts even when building or sending the
            // reply throws, for example with a RemoteException if the caller's process has gone.
            try {
                // This local shadows the field. The log line and both creation-time metrics
                // below measure only the building of the reply from here, while the total-time
                // metrics use this.startNanoTime.
                long startNanoTime = System.nanoTime();
                Bundle b = new Bundle();
                // With null response data, the reply holds at most the error text; with null data
                // and a null error, an empty bundle is sent.
                if (getBidResponseData != null) {
                    // Pack kvp to message data.
                    ArrayList<Bundle> kvp = getBidResponseData.getKeyValuePairs();
                    if (kvp != null) b.putParcelableArrayList(PROP_KVP, kvp);

                    // Pack extras to message data.
                    if (getBidResponseData.getExtras() != null) {
                        // Extras become top-level string keys. They are written after kvp and
                        // before the error text, so an extra named "kvp" replaces the list, and a
                        // non-null error replaces an extra named "errorMsg".
                        for (Map.Entry<String, String> ent : getBidResponseData.getExtras().entrySet()) {
                            b.putString(ent.getKey(), ent.getValue());
                        }
                    }
                }
                // Pack error message to message data.
                if (errorType != null) b.putString(PROP_ERROR_MSG, errorType.toString());

                // Construct message object and pack data to the message object.
                Message m = Message.obtain();
                m.setData(b);
                // Integer division truncates the result, so 2,499,999 ns is logged as 2 ms.
                log.debug("onCompleted", "Time elapsed for creating response message: " + (System.nanoTime() - startNanoTime)/1000000 + "ms");
                BlackbirdMetrics.Blackbird.recordTimerMetrics(BlackbirdMetrics.Blackbird.GET_BID_RESPONSE_CREATION_TIME, startNanoTime, this.name);
                MinervaMetrics.getMetrics().recordTimerMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(MinervaBlackbirdMetrics.GET_BID_RESPONSE_CREATION_TIME.getMetricDef(), new HashMap<MinervaMetricDimensions, Object>() {{
                    put(MinervaMetricDimensions.APP_NAME, name);
                }}), startNanoTime);
                // Only these two error types go to the task-error total-time metrics, including
                // the one split by APK version; a null error and every other type fall to the
                // plain total-time metric.
                if (errorType == ErrorType.TASK_TIMEOUT || errorType == ErrorType.TASK_UNEXPECTED) {
                    BlackbirdMetrics.Blackbird.recordTimerMetrics(BlackbirdMetrics.Blackbird.GET_BID_REQUEST_TOTAL_TIME_WITH_TASK_ERROR, this.startNanoTime, this.name);
                    MinervaMetrics.getMetrics().recordTimerMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(MinervaBlackbirdMetrics.GET_BID_REQUEST_TOTAL_TIME_WITH_TASK_ERROR.getMetricDef(), new HashMap<MinervaMetricDimensions, Object>() {{
                        put(MinervaMetricDimensions.NAME, name);
                    }}), this.startNanoTime);
                    log.debug("onCompleted", "Time elapsed for total bid request with task error: " + (System.nanoTime() - this.startNanoTime)/1000000 + "ms");
                    BlackbirdMetrics.Blackbird.recordTimerMetrics(BlackbirdMetrics.Blackbird.GET_BID_REQUEST_TOTAL_TIME_WITH_TASK_ERROR_APK_VERSION, this.startNanoTime, this.name, this.apkVersion);
                } else {
                    BlackbirdMetrics.Blackbird.recordTimerMetrics(BlackbirdMetrics.Blackbird.GET_BID_REQUEST_TOTAL_TIME, this.startNanoTime, this.name);
                    MinervaMetrics.getMetrics().recordTimerMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(MinervaBlackbirdMetrics.GET_BID_REQUEST_TOTAL_TIME.getMetricDef(), new HashMap<MinervaMetricDimensions, Object>() {{
                        put(MinervaMetricDimensions.NAME, name);
                    }}), this.startNanoTime);
                    log.debug("onCompleted", "Time elapsed for total bid request: " + (System.nanoTime() - this.startNanoTime)/1000000 + "ms");
                }
                // Reply back to caller via Messenger before log metrics data.
                this.replyToMessenger.send(m);
                // Reached only if send did not throw, so a failed send is never counted as
                // returned.
                BlackbirdMetrics.Blackbird.recordCounterMetrics(BlackbirdMetrics.Blackbird.GET_BID_RESPONSE_RETURNED_TO_3P, name);
                MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(MinervaBlackbirdMetrics.GET_BID_RESPONSE_RETURNED_TO_3P.getMetricDef(), new HashMap<MinervaMetricDimensions, Object>(){{
                    put(MinervaMetricDimensions.NAME, name);
                }}));
            } catch (Exception e) {
                // The exception is logged and swallowed, so a caller whose reply failed to build
                // or send gets nothing back.
                log.error("handleMessage", "Exception occurred when replying a message", e);
            } finally {
                decrementRequest(this.uid, this.name);
            }
        }
    }

    /**
     * Safe to call get(uid) without a null check only because handleMessage creates the uid's
     * entry before incrementRequest, and each decrement follows one increment.
     */
    private void decrementRequest(int uid, String name) {
        int totalRequest = mTotalRequestCounter.decrementAndGet();
        int requestPerApp;
        synchronized (mRequestCounterPerApp) {
            requestPerApp = mRequestCounterPerApp.get(uid).decrementAndGet();
        }
        log.debug("decrementRequest", "Decrement request", "Name", name, "Process uid", uid, "Total request", totalRequest, "Total request for this app", requestPerApp);
    }

    /**
     * Called only from handleMessage after the uid's entry has been created; the per-uid read here
     * is not locked.
     */
    private void incrementRequest(int uid, String name) {
        int totalRequest = mTotalRequestCounter.incrementAndGet();
        int requestPerApp = mRequestCounterPerApp.get(uid).incrementAndGet();
        log.debug("incrementRequest", "Increment request", "Name", name, "Process uid", uid, "Total request", totalRequest, "Total request for this app", requestPerApp);
    }

    /**
     * Sends a bundle holding only the error text; send failures are logged and dropped. Rejections
     * use this before any counter is raised, so nothing has to be released.
     */
    private void sendErrorMessage(Messenger replyToMessenger, String text) {
        Bundle b = new Bundle();
        b.putString(PROP_ERROR_MSG, text);
        Message m = Message.obtain();
        m.setData(b);
        try {
            replyToMessenger.send(m);
        } catch (Exception ex) {
            log.error("sendErrorMessage", "Exception occurred when replying a message", ex);
        }
    }

    /**
     * The function handles message received from other processes.
     *
     * @param msg The msg received from incoming requests.
     */
    @Override
    public void handleMessage(Message msg) {
        int uid;
        String name;
        final String apkVersion;
        final long startNanoTime;

        // Taken first, so the creation-time and total-time metrics include the uid-to-name and
        // APK-version lookups.
        startNanoTime = System.nanoTime();
        // The platform fills this in for messages sent through a Messenger; otherwise it is -1.
        uid = msg.sendingUid;
        name = Utils.getNameForUid(mContext, uid);
        apkVersion = Utils.getApkVersionCode(mContext, mContext.getPackageName());
        // Every incoming message is counted here, before validation, so this count includes the
        // requests rejected below.
        BlackbirdMetrics.Blackbird.recordCounterMetrics(BlackbirdMetrics.Blackbird.GET_BID_SERVICE_3P_REQUEST_COUNT, name);
        MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(MinervaBlackbirdMetrics.GET_BID_SERVICE_3P_REQUEST_COUNT.getMetricDef(), new HashMap<MinervaMetricDimensions, Object>(){{
            put(MinervaMetricDimensions.NAME, name);
        }}));
        log.debug("handleMessage", "Received a new message", "Name", name, "Process uid", uid);

        // If no "replyTo" object is found, abort the processing
        if (msg.replyTo == null) {
            // Without a reply Messenger no error can be returned, so the request is only logged
            // and counted.
            log.debug("handleMessage", "No reply to messenger is attached");
            BlackbirdMetrics.Blackbird.recordCounterMetrics(BlackbirdMetrics.Blackbird.GET_BID_SERVICE_INVALID_3P_REQUEST_COUNT, name, "NO_REPLY_TO_MESSENGER");
            MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(MinervaBlackbirdMetrics.GET_BID_SERVICE_INVALID_3P_REQUEST_COUNT.getMetricDef(), new HashMap<MinervaMetricDimensions, Object>(){{
                put(MinervaMetricDimensions.NAME, name);
                put(MinervaMetricDimensions.ERROR_TYPE, "NO_REPLY_TO_MESSENGER");
            }}));
            return;
        }

        // If there is no data attached in Message object, notify error and return.
        Bundle data = msg.getData();
        if (data == null) {
            log.debug("handleMessage", "No data is attached");
            sendErrorMessage(msg.replyTo, "Data needs to be provided in the message object.");
            BlackbirdMetrics.Blackbird.recordCounterMetrics(BlackbirdMetrics.Blackbird.GET_BID_SERVICE_INVALID_3P_REQUEST_COUNT, name, "NO_DATA");
            MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(MinervaBlackbirdMetrics.GET_BID_SERVICE_INVALID_3P_REQUEST_COUNT.getMetricDef(), new HashMap<MinervaMetricDimensions, Object>(){{
                put(MinervaMetricDimensions.NAME, name);
                put(MinervaMetricDimensions.ERROR_TYPE, "NO_DATA");
            }}));
            return;
        }

        // If data does not explicitly indicate that the caller is in the foreground,
        // notify error and return.
        if (!data.getBoolean(PROP_IS_FOREGROUND)) {
            // getBoolean returns false for a missing key, so both an absent flag and false arrive
            // here; containsKey separates the missing case for its own counter.
            if (!data.containsKey(PROP_IS_FOREGROUND)) {
                BlackbirdMetrics.Blackbird.recordCounterMetrics(BlackbirdMetrics.Blackbird.GET_BID_REQUEST_MISSING_FOREGROUND_FLAG, name);
                MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(MinervaBlackbirdMetrics.GET_BID_REQUEST_MISSING_FOREGROUND_FLAG.getMetricDef(), new HashMap<MinervaMetricDimensions, Object>(){{
                    put(MinervaMetricDimensions.NAME, name);
                }}));
            }
            log.debug("handleMessage", "Calling process is not in the foreground");
            sendErrorMessage(msg.replyTo, "Application process has to be in the foreground when making the request.");
            BlackbirdMetrics.Blackbird.recordCounterMetrics(BlackbirdMetrics.Blackbird.GET_BID_SERVICE_INVALID_3P_REQUEST_COUNT, name, "BACKGROUND_APP_REQUEST");
            MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(MinervaBlackbirdMetrics.GET_BID_SERVICE_INVALID_3P_REQUEST_COUNT.getMetricDef(), new HashMap<MinervaMetricDimensions, Object>(){{
                put(MinervaMetricDimensions.NAME, name);
                put(MinervaMetricDimensions.ERROR_TYPE, "BACKGROUND_APP_REQUEST");
            }}));
            return;
        }

        // Check whether Blackbird have enough threads for current request.
        if (mTotalRequestCounter.get() >= GET_BID_MAX_REQUEST_COUNT) {
            // With 20 requests in flight, the 21st is rejected here, before any counter is
            // touched.
            log.debug("handleMessage", "The number of concurrent working threads has reached its limit");
            sendErrorMessage(msg.replyTo, "No worker thread is available right now.");
            BlackbirdMetrics.Blackbird.recordCounterMetrics(BlackbirdMetrics.Blackbird.GET_BID_SERVICE_INVALID_3P_REQUEST_COUNT, name, "NO_THREAD_AVAILABLE" );
            MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(MinervaBlackbirdMetrics.GET_BID_SERVICE_INVALID_3P_REQUEST_COUNT.getMetricDef(), new HashMap<MinervaMetricDimensions, Object>(){{
                put(MinervaMetricDimensions.NAME, name);
                put(MinervaMetricDimensions.ERROR_TYPE, "NO_THREAD_AVAILABLE");
            }}));
            return;
        }

        // Check whether this application has reached its thread limit.
        if (mRequestCounterPerApp.indexOfKey(uid) < 0) {
            // The entry must exist before the per-app limit check below and before
            // incrementRequest and decrementRequest call get(uid); the put is locked because
            // decrementRequest reads the array from callback threads.
            synchronized (mRequestCounterPerApp) {
                mRequestCounterPerApp.put(uid, new AtomicInteger(0));
            }
        }
        // The limit is read again for every message, so a changed property applies to the next
        // request. With a limit of 3, a uid with 3 in flight is rejected, and one with 2 is
        // admitted and goes to 3.
        if (mRequestCounterPerApp.get(uid).get() >= ArcusManager.getInstance(ArcusManagerType.APS).getInteger(ApsArcusManagedProperty.GET_BID_MAX_REQUEST_COUNT_PER_APP)) {
            log.debug("handleMessage", "The number of concurrent working threads for one process has reached its limit", "Name", name, "Process uid", uid);
            sendErrorMessage(msg.replyTo, "No worker thread is available for your application right now.");
            BlackbirdMetrics.Blackbird.recordCounterMetrics(BlackbirdMetrics.Blackbird.GET_BID_SERVICE_INVALID_3P_REQUEST_COUNT, name, "NO_THREAD_AVAILABLE_FOR_APP");
            MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(MinervaBlackbirdMetrics.GET_BID_SERVICE_INVALID_3P_REQUEST_COUNT.getMetricDef(), new HashMap<MinervaMetricDimensions, Object>(){{
                put(MinervaMetricDimensions.NAME, name);
                put(MinervaMetricDimensions.ERROR_TYPE, "NO_THREAD_AVAILABLE_FOR_APP");
            }}));
            return;
        }
        // Counted only after every check passes; the count is released in MessengerCallback's
        // finally block, so the request holds its slot until the callback runs.
        incrementRequest(uid, name);

        Context ctx = mContext;
        Messenger replyToMessenger = msg.replyTo;
        MessengerCallback callback = new MessengerCallback(uid, name, replyToMessenger, startNanoTime, apkVersion);
        // The caller's bundle is passed unchanged; the resolved name identifies the caller to the
        // request.
        GetBidHttpRequest bidHttpRequest = new GetBidHttpRequest(name, ctx, data, callback);
        log.debug("handleMessage", "Time elapsed for preparing bid request: " + (System.nanoTime() - startNanoTime)/1000000 + "ms");
        // Measures from receipt of the message to just before the request is submitted.
        BlackbirdMetrics.Blackbird.recordTimerMetrics(BlackbirdMetrics.Blackbird.GET_BID_REQUEST_CREATION_TIME, startNanoTime, name);
        MinervaMetrics.getMetrics().recordTimerMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(MinervaBlackbirdMetrics.GET_BID_REQUEST_CREATION_TIME.getMetricDef(), new HashMap<MinervaMetricDimensions, Object>(){{
            put(MinervaMetricDimensions.NAME, name);
        }}), startNanoTime);
        // handleMessage returns at once; the reply is sent later, from MessengerCallback, when the
        // request completes.
        mExecutorService.execute(bidHttpRequest);
    }
}
