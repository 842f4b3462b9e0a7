package com.amazon.kso.blackbird.http;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.amazon.kso.blackbird.account.AmazonAccountInfo;
import com.amazon.kso.blackbird.account.AmazonAccountManager;
import com.amazon.kso.blackbird.adActivity.AdEventRecorder;
import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueManager;
import com.amazon.kso.blackbird.blackbirdQueues.NetworkTask;
import com.amazon.kso.blackbird.cache.AdCacheContext;
import com.amazon.kso.blackbird.json.BlackbirdJsonProcessor;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.service.AdRequestData;
import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.amazon.kso.blackbird.util.RetryDelayHelper;
import com.amazon.kso.blackbird.util.Utils;
import com.amazon.kso.blackbird.weblab.WeblabController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.List;
import java.util.Set;

/**
 * Network task to update the ad cache. This task connects to the servers and grabs new ads,
 * storing them in the cache unless the task has been cancelled.
 */
public class AdRefreshTask extends NetworkTask {

    /**
     * Passed unchanged to the listener whether the task completes or is cancelled.
     */
    private static final String TAG = AdRefreshTask.class.getSimpleName();
    private final AdCacheContext mCacheContext;
    private final IAdRefreshStrategy mAdRefreshStrategy;
    private final IAdRefreshStatusListener mListener;
    private final Context mContext;
    private final WeblabController mWeblabController;
    private final AdEventRecorder mAdEventRecorder;
    /**
     * Null when the caller gave no account; performInBackground then reads it from
     * AmazonAccountManager.
     */
    private AmazonAccountInfo mAccountInfo;
    /**
     * Built in performInBackground and read by sendOutput on the same background thread. Null
     * until the task runs.
     */
    private AdRequestData mRequestData;

    private final long mStartOnCreateNano;

    public interface IAdRefreshStatusListener {
        void onCompleted(long earlierStartTimeNano);
    }

    /**
     * Interface used to get a list of ads to grab from the server.
     */
    public interface IAdRefreshStrategy {
        String getSimplerName();

        Set<AdRequestData.AdRequest> populateRequestData();
    }

    private class DTHttpRequest extends HttpRetryRequest {

        private final AmazonAccountInfo mAccountInfo;

        public DTHttpRequest(AmazonAccountInfo accountInfo) {
            super(HttpConnectionContext.builder().build(), RetryDelayHelper.builder()
                    .baseTimeout(ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getInteger(BlackbirdArcusManagedProperty.AVIARY_RETRY_BACKOFF_T))
                    .maxRetryCount(ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getInteger(BlackbirdArcusManagedProperty.AVIARY_RETRY_BACKOFF_ATTEMPTS))
                    .jitterMax(ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getInteger(BlackbirdArcusManagedProperty.AVIARY_JITTER_MAX))
                    .jitterMin(ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getInteger(BlackbirdArcusManagedProperty.AVIARY_JITTER_MIN))
                    .build(),
                    AdRefreshTask.this);
            mAccountInfo = accountInfo;
        }

        @Override
        protected HttpURLConnection connect(Uri uri) throws IOException {
            final HttpURLConnection request = HttpManager.createHttpPostConnection(uri, mAccountInfo, mHttpConnectionContext, mContext);
            AviaryHttpUtils.addAviaryHeaders(request, mAccountInfo, mContext, mAdRefreshStrategy.getSimplerName(),
                    Utils.isPirouetteEnabled(mContext, null));
            AviaryHttpUtils.populateScreenStateHeaders(request, mContext.getApplicationContext());
            // Keeps the random id that this connection also sends in its x-amzn-RequestId header.
            mCoralRequestId = AviaryHttpUtils.assignCoralId(request);
            return request;
        }

        @Override
        protected String getTaskName() {
            return AdRefreshTask.this.getSimpleName();
        }

        // Override this to send output.
        @Override
        protected void sendOutput(URLConnection urlConnection) throws IOException {
            OutputStream os = null;
            try {
                os = urlConnection.getOutputStream();
                // Writes the request data built in performInBackground. The stream is closed even
                // if the write fails.
                os.write(AviaryHttpUtils.generateAdRequestBody(mRequestData, mContext, mAccountInfo));
            } finally {
                closeStream(os);
            }
        }

        @Override
        protected void processResponse(InputStream is) {
         // If we cancel the tasks, we still continue to process in background the request received from server (Stated in android reference)
            synchronized(AdRefreshTask.this) {
                // NetworkTask.cancel takes this same task lock, so a cancel cannot land between this check
                // and putAds. The cache gets the whole response or none of it.
                if(!AdRefreshTask.this.isCancelled()) {
                    final List<BlackbirdAd> responseAds = BlackbirdJsonProcessor.deserializeResponsePolymorphically(is, mContext);

                    // empty reponse is still valid to maintain on the cache
                    if (!Logger.isUserBuild()){
                        for (int index = 0, n = responseAds.size(); index < n; index++) {
                            Log.i(TAG, "received ad " + responseAds.get(index));
                        }
                    }

                    mCacheContext.putAds(responseAds);
               }
            }
        }
    }

    /**
     * Creates a new instance of this Task
     */
    public AdRefreshTask(BlackbirdQueueManager queueManager, Context context, AdCacheContext cacheContext,
            IAdRefreshStatusListener adRefreshStatusListener, IAdRefreshStrategy adRefreshStrategy, long startOnCreateNano,
            WeblabController weblabController, AdEventRecorder adEventRecorder) {
        // No account info is passed, so performInBackground reads it from AmazonAccountManager.
        this(queueManager, context, cacheContext, adRefreshStatusListener, adRefreshStrategy, startOnCreateNano, null,
                weblabController, adEventRecorder);
    }

    public AdRefreshTask(BlackbirdQueueManager queueManager, Context context, AdCacheContext cacheContext,
            IAdRefreshStatusListener adRefreshStatusListener, IAdRefreshStrategy adRefreshStrategy, long startOnCreateNano,
            AmazonAccountInfo accountInfo, WeblabController weblabController, AdEventRecorder adEventRecorder) {
        super(queueManager, Utils.getSimpleNameFromClassName(AdRefreshTask.class.getName()));
        mContext = context;
        mCacheContext = cacheContext;
        mListener = adRefreshStatusListener;
        mAdRefreshStrategy = adRefreshStrategy;
        mStartOnCreateNano = startOnCreateNano;
        mAccountInfo = accountInfo;
        mWeblabController = weblabController;
        mAdEventRecorder = adEventRecorder;
    }

    @Override
    public boolean isAccountInfoNeeded() {
        return mAccountInfo == null;
    }

    @Override
    public Void performInBackground() {
        if (isAccountInfoNeeded()) {
            mAccountInfo = AmazonAccountManager.getInstance(mContext).getAmazonAccountInfo();
        }

        // fill up the request data from the strategy
        mRequestData = new AdRequestData(mAdRefreshStrategy.populateRequestData());

        // If the strategy gives no request list, nothing is sent, but onPostExecute still notifies
        // the listener.
        if (mRequestData.getAds() != null) {
            fetchFromServer(mAccountInfo);
        }
        return null;
    }

    private void fetchFromServer(AmazonAccountInfo accountInfo) {
        Log.i(TAG, "Running Ad Refresh Task");

        HttpRetryRequest httpRequest = new DTHttpRequest(accountInfo);
        Uri uri = HttpManager.getDtAdUri(accountInfo);
        httpRequest.makeRequest(uri);
    }

    @Override
    protected void onCancelled(Void result) {
        // The base AsyncTask implementation calls onCancelled(), which reports the task complete to
        // the queue manager. Dropping this call stalls the queue.
        super.onCancelled(result);

        Log.i(TAG, "Ad refresh cancelled");

        // notify adrefresh complete even when task is cancelled
        if (mListener != null) {
            // AsyncTask runs only one of onCancelled or onPostExecute, so the listener hears
            // completion once per started task.
            mListener.onCompleted(mStartOnCreateNano);
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        Log.i(TAG, "Ad refresh completed");

        // notify adrefresh complete
        if (mListener != null) {
            mListener.onCompleted(mStartOnCreateNano);
        }
    }
}
