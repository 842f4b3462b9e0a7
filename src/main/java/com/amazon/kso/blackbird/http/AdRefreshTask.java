package com.amazon.kso.blackbird.http;

import android.net.Uri;
import android.util.Log;

import com.amazon.kso.blackbird.DTContext;
import com.amazon.kso.blackbird.account.AmazonAccountInfo;
import com.amazon.kso.blackbird.cache.AdCacheContext;
import com.amazon.kso.blackbird.json.BlackbirdJsonProcessor;
import com.amazon.kso.blackbird.service.AdRequestData;
import com.amazon.kso.blackbird.service.BlackbirdAd;
import com.amazon.kso.blackbird.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Network task to update the ad cache. This task connects to the servers and grabs new ads,
 * storing them in the cache unless the task has been cancelled.
 */
public class AdRefreshTask extends NetworkTaskScheduler.NetworkTask {

    /**
     * Passed unchanged to the listener whether the task completes or is cancelled.
     */
    private static final String TAG = AdRefreshTask.class.getSimpleName();
    private final AdCacheContext mCacheContext;
    private final IAdRefreshStrategy mAdRefreshStrategy;
    private final IAdRefreshStatusListener mListener;
    private final DTContext mContext;
    /**
     * Built in performInBackground and read by sendOutput on the same background thread. Null
     * until the task runs.
     */
    private AdRequestData mRequestData;

    private final long mStartOnCreateNano;

    public interface IAdRefreshStatusListener {
        void onCompleted(long earlierStartTimeNano);
        void onAdResponseWithContent();
    }

    /**
     * Interface used to get a list of ads to grab from the server.
     */
    public interface IAdRefreshStrategy {
        List<AdRequestData.AdRequest> populateRequestData();
    }

    private class DTHttpRequest extends HttpRetryRequest {

        private final AmazonAccountInfo mAccountInfo;

        public DTHttpRequest(AmazonAccountInfo accountInfo, DTContext context, NetworkTaskScheduler.NetworkTask task) {
            super(context, task);
            mAccountInfo = accountInfo;
        }

        @Override
        protected HttpURLConnection connect(Uri uri) throws IOException {
            final HttpURLConnection request = HttpManager.createHttpPostConnection(uri, mAccountInfo);
            // Keeps the random id that this connection also sends in its x-amzn-RequestId header.
            mCoralRequestId = DadetTransponderHttpUtils.assignCoralId(request);
            return request;
        }

        // Override this to send output.
        @Override
        protected void sendOutput(URLConnection urlConnection) throws IOException {
            OutputStream os = null;
            try {
                os = urlConnection.getOutputStream();
                // Writes the request data built in performInBackground. The stream is closed even
                // if the write fails.
                os.write(BlackbirdJsonProcessor.writeJson(mRequestData));
            } finally {
                closeStream(os);
            }
        }

        @Override
        protected void processResponse(InputStream is) {
         // If we cancel the tasks, we still continue to process in background the request received from server (Stated in android reference)
            synchronized(AdRefreshTask.this) {
                // cancelTask takes this same task lock, so a cancel cannot land between this check
                // and putAds. The cache gets the whole response or none of it.
                if(!AdRefreshTask.this.isCancelled()) {
                    final List<BlackbirdAd> responseAds = BlackbirdJsonProcessor.deserializeResponse(is);

                    // empty reponse is still valid to maintain on the cache
                    if (!Utils.isUserBuild()){
                        for (int index = 0, n = responseAds.size(); index < n; index++) {
                            Log.i(TAG, "received ad " + responseAds.get(index));
                        }
                    }

                    // notify a non-empty response
                    if ((!responseAds.isEmpty()) && (mListener != null)) {
                        // Fires before the cache is updated.
                        mListener.onAdResponseWithContent();
                    }

                    mCacheContext.putAds(responseAds);
               }
            }
        }
    }

    /**
     * Creates a new instance of this Task
     */
    public AdRefreshTask(NetworkTaskScheduler scheduler, Executor executor, DTContext context, AdCacheContext cacheContext,
            IAdRefreshStatusListener adRefreshStatusListener, IAdRefreshStrategy adRefreshStrategy, long startOnCreateNano) {
        // No account info is passed, so the scheduler holds this task until an account sync has
        // completed.
        super(scheduler, executor, null);
        mContext = context;
        mCacheContext = cacheContext;
        mListener = adRefreshStatusListener;
        mAdRefreshStrategy = adRefreshStrategy;
        mStartOnCreateNano = startOnCreateNano;
    }

    @Override
    protected Void performInBackground(AmazonAccountInfo accountInfo) {

        // fill up the request data from the strategy
        mRequestData = new AdRequestData(mAdRefreshStrategy.populateRequestData());

        // If the strategy gives no request list, nothing is sent, but onPostExecute still notifies
        // the listener.
        if (mRequestData.getAds() != null) {
            fetchFromServer(accountInfo);
        }
        return null;
    }

    private void fetchFromServer(AmazonAccountInfo accountInfo) {
        Log.i(TAG, "Running Ad Refresh Task");

        HttpRetryRequest httpRequest = new DTHttpRequest(accountInfo, mContext, this);
        Uri uri = HttpManager.getDtAdUri(accountInfo);
        httpRequest.makeRequest(uri);
    }

    @Override
    protected void onCancelled(Void result) {
        // The base AsyncTask implementation calls onCancelled(), which lets the scheduler start
        // the next task. Dropping this call stalls the queue.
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
