/*
 * Wraps the single account sync listener so its two callbacks run on RxJava's io scheduler instead
 * of the calling thread. getInstance builds the one shared wrapper around
 * WeblabAccountSyncCompleteListener. Each callback is then handed to runAsync. Each call is
 * scheduled on its own, so nothing here orders an onPreSync run against a later onSyncComplete
 * run.
 */
package com.amazon.kso.blackbird.account;

import android.content.Context;

import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueManager;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;
import com.amazon.kso.blackbird.weblab.WeblabAccountSyncCompleteListener;

import rx.Completable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Actions;
import rx.schedulers.Schedulers;

/**
 * Hands the account sync callbacks of {@link WeblabAccountSyncCompleteListener} to the io
 * scheduler, so the sync's threads do not wait on them. A callback that throws is logged and
 * counted.
 */
public class AsyncIOAccountSyncListenerWrapper implements IAmazonAccountSyncListener {
    private static final Logger log = new Logger("kso.AsyncIOAccountSyncListenerWrapper");

    /**
     * Lazily set by getInstance and never cleared, so it lives as long as the class is loaded.
     */
    private static AsyncIOAccountSyncListenerWrapper instance;

    private final IAmazonAccountSyncListener listener;

    /**
     * Package-private, so outside this package getInstance is the only way to get one.
     */
    AsyncIOAccountSyncListenerWrapper(IAmazonAccountSyncListener listener) {
        this.listener = listener;
    }

    /**
     * Created on the first call; later arguments are ignored.
     */
    public static synchronized AsyncIOAccountSyncListenerWrapper getInstance(Context context,
                                                                          BlackbirdQueueManager queueManager) {
        // synchronized on the class keeps two threads from each creating a wrapper on the first
        // call.
        if (instance == null) {
            instance = new AsyncIOAccountSyncListenerWrapper(
                    WeblabAccountSyncCompleteListener.getInstance(context, queueManager));
        }
        return instance;
    }

    @Override
    public void onPreSync() {
        runAsync(new Action0() {
            @Override
            public void call() {
                listener.onPreSync();
            }
        });
    }

    @Override
    public void onSyncComplete(final boolean hasAmazonAccount, final AmazonAccountInfo amazonAccountInfo) {
        runAsync(new Action0() {
            @Override
            public void call() {
                listener.onSyncComplete(hasAmazonAccount, amazonAccountInfo);
            }
        });
    }

    private void runAsync(Action0 callback) {
        // subscribeOn moves the action onto an io thread and subscribe starts it at once. The
        // empty completion action and the error action are both needed: in RxJava 1, a subscribe
        // with no error handler turns a throwing listener into an OnErrorNotImplementedException
        // instead of a logged and counted failure.
        Completable.fromAction(callback).subscribeOn(Schedulers.io()).subscribe(Actions.empty(), new Action1<Throwable>() {
            @Override
            public void call(Throwable e) {
                log.error("runAsync", "Account sync listener failed", e);
                MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricDefFromDelimitedString(
                        MinervaBlackbirdMetrics.PMET_ACCOUNT_SYNC_LISTENER_ASYNC_ON_ERROR));
            }
        });
    }
}
