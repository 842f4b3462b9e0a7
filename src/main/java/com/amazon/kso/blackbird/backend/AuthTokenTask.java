/*
 * Runs as a queued network task that fetches an OAuth access token for the current Amazon account
 * and hands it, with the account's pfm and guest flag, to an AuthCallback. performInBackground
 * starts getAuthToken without forced refresh. The token callback then either reports success,
 * retries once with forceRefresh when the bundle is null, or reports error code "-8". Cancellation
 * reports "-9" instead, and completion records timer metrics measured from the start time supplied
 * by the caller.
 */
package com.amazon.kso.blackbird.backend;

import android.content.Context;
import android.os.Bundle;

import com.amazon.identity.auth.device.api.Callback;
import com.amazon.kso.blackbird.account.AmazonAccountManager;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueManager;
import com.amazon.kso.blackbird.blackbirdQueues.NetworkTask;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.metrics.Metrics;
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;
import com.amazon.kso.blackbird.service.utils.Utils;

import org.apache.commons.lang.StringUtils;

public class AuthTokenTask extends NetworkTask {

    private static final Logger log = new Logger("kso.AuthTokenTask");

    private final AuthCallback callback;
    private final Context mContext;
    /**
     * Start timestamp supplied by the creator (BackendServiceProcessor passes System.nanoTime());
     * both completion timer metrics measure from it.
     */
    private final long mStartOnCreateNano;

    public AuthTokenTask(BlackbirdQueueManager blackbirdQueueManager, Context context,
                         AuthCallback authCallback, long startOnCreateNano) {
        super(blackbirdQueueManager, Utils.getSimpleNameFromClassName(AuthTokenTask.class.getName()));
        mContext = context;
        this.callback = authCallback;
        mStartOnCreateNano = startOnCreateNano;
        // The request counter is incremented at construction, so a task that is created but never
        // run still counts as a request.
        Metrics.getMetrics().recordCounterMetric(BlackbirdMetrics.Blackbird.AuthTokenTaskRequestCount);
    }

    /**
     * forceRefresh is false on the first call and true on the single retry, which limits the
     * recursion to one extra token request.
     */
    private void getAuthToken(final boolean forceRefresh) {

        final String account = AmazonAccountManager.getInstance(mContext).getAmazonAccountInfo().getAccount();

        BackendUtils.getIdentityToken(mContext, account, new Callback() {
            @Override
            public void onSuccess(Bundle bundle) {
                // A non-null bundle settles the outcome at once: a non-blank value_key token
                // succeeds, and anything else is error -8 with no retry.
                if (bundle != null) {
                    String token = bundle.getString("value_key");
                    if (StringUtils.isNotBlank(token)) {
                        log.debug("getAuthToken.onSuccess", "returning auth token");
                        callback.onSuccess(token,
                                AmazonAccountManager.getInstance(mContext).getAmazonAccountInfo().getPfm(),
                                AmazonAccountManager.getInstance(mContext).getAmazonAccountInfo().isGuest());
                        return;
                    }
                    log.error("getAuthToken.onSuccess", "cookies is blank");
                    callback.onError("-8");
                    return;
                }

                // Only a null bundle triggers the retry; on the second pass forceRefresh is true,
                // so another null bundle ends in error -8.
                if (!forceRefresh) {
                    log.debug("getAuthToken.onSuccess", "token is blank");
                    getAuthToken(true);
                } else {
                    log.error("getAuthToken.onSuccess", "token is blank");
                    callback.onError("-8");
                }
            }

            @Override
            public void onError(Bundle bundle) {
                // Identity errors are reported straight away as -8 and never retried.
                log.error("getAuthToken.onError","could not attach cookie :" + bundle);
                callback.onError("-8");
            }
        }, forceRefresh);
    }

    @Override
    public boolean isAccountInfoNeeded() {
        return true;
    }

    @Override
    protected void onCancelled(Void v) {
        super.onCancelled(v);
        log.info("onCancelled", "get auth token action is cancelled: " + getUniqueId());
        // The null check makes cancellation tolerate a missing callback; -9 lets callers tell
        // cancellation apart from the -8 token failures.
        if (callback != null) {
            callback.onError("-9");
        }
    }

    @Override
    protected void onPostExecute(Void v) {
        super.onPostExecute(v);
        log.info("onPostExecute", "get auth token action is completed: " + getUniqueId());
        // The same elapsed time since mStartOnCreateNano is recorded in both metrics systems.
        Metrics.getMetrics().recordTimerMetric(BlackbirdMetrics.Blackbird.AuthTokenTaskCompleted, mStartOnCreateNano);
        MinervaMetrics.getMetrics().recordTimerMetric(MinervaBlackbirdMetrics.AuthTokenTaskCompleted.getMetricDef(), mStartOnCreateNano);
    }

    @Override
    public Void performInBackground() {
        log.debug("performInBackground", "Executing in background: " + getUniqueId());
        getAuthToken(false);
        return null;
    }

}
