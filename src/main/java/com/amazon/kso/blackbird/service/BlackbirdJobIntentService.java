/*
 * Runs background work for ad refreshes, SIS registration, Arcus syncs and account changes, chosen
 * by the intent action that callers pass to enqueueWork. onCreate first initializes the shared
 * singletons the handlers use (metrics, Arcus managers, HTTP utils, account manager, ad cache,
 * network controller, queue manager, weblab, SIS and event recorder) and starts an account sync.
 * onHandleWork then dispatches each intent to a handler. Ad refreshes pair an
 * AdRefreshTask.IAdRefreshStrategy with a listener that records refresh latency under a strategy
 * name in both metric systems. onDestroy flushes both metric systems.
 */
package com.amazon.kso.blackbird.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.amazon.kso.blackbird.account.AmazonAccountInfo;
import com.amazon.kso.blackbird.account.AmazonAccountManager;
import com.amazon.kso.blackbird.account.AsyncIOAccountSyncListenerWrapper;
import com.amazon.kso.blackbird.account.IAmazonAccountSyncListener;
import com.amazon.kso.blackbird.adActivity.AdEventRecorder;
import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.ArcusManagerUtils;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueManager;
import com.amazon.kso.blackbird.cache.AdCacheContext;
import com.amazon.kso.blackbird.clientConfigs.DeviceAttributesManager;
import com.amazon.kso.blackbird.http.AdRefreshTask;
import com.amazon.kso.blackbird.http.AviaryHttpUtils;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.metrics.Metrics;
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetricDimensions;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;
import com.amazon.kso.blackbird.refresh.AllAdsRefreshStrategy;
import com.amazon.kso.blackbird.refresh.AmazonSyncRefreshStrategy;
import com.amazon.kso.blackbird.refresh.PeriodicRefreshStrategy;
import com.amazon.kso.blackbird.sis.SisManager;
import com.amazon.kso.blackbird.util.Constants;
import com.amazon.kso.blackbird.util.NetworkExecutorController;
import com.amazon.kso.blackbird.weblab.WeblabController;

import java.util.HashMap;

public class BlackbirdJobIntentService extends JobIntentService {
    /**
     * Every enqueueWork call for this service passes this same job ID.
     */
    private static final int JOB_ID = 1;
    private static final Logger log =
            new Logger("kso.BlackbirdJobIntentService");
    private BlackbirdQueueManager blackbirdQueueManager;
    private AmazonAccountManager mAmazonAccountManager;
    private SisManager mSisManager;
    private AdEventRecorder mAdEventRecorder;
    private WeblabController mWeblabController;
    private NetworkExecutorController mNetworkController;
    /**
     * Stays null until onCreate runs, and the handlers and refresh tasks all read it from there.
     */
    private AdCacheContext mCacheContext = null;

    // Static method to enqueue work.
    public static void enqueueWork(Context context, Intent intent) {
        log.info("enqueueWork", "enqueueWork() called with: intent = [" + intent + "]");
        enqueueWork(context, BlackbirdJobIntentService.class, JOB_ID, intent);
    }

    private AdRefreshTask createAdRefreshTask(AdRefreshTask.IAdRefreshStatusListener refreshStrategyListener,
                                              AdRefreshTask.IAdRefreshStrategy refreshStrategy) {
        // The current System.nanoTime() is passed when the task is built, before it is submitted
        // to any executor.
        return new AdRefreshTask(blackbirdQueueManager, this, mCacheContext, refreshStrategyListener, refreshStrategy,
                System.nanoTime(), mWeblabController, mAdEventRecorder);
    }

    @Override
    public void onCreate() {
        log.info("onCreate", "BlackbirdJobIntentService is created.");
        super.onCreate();
        Context context = getApplicationContext();
        // Both metric systems are initialized before any other setup, so later steps and the
        // refresh listeners can record to them.
        Metrics.init(context);
        MinervaMetrics.init(context);
        // Async Arcus manager types are initialized before sync types, each with the application
        // context.
        for (ArcusManagerType newManagerTyoe : ArcusManagerType.getAsyncArcusManagerTypes()) {
            ArcusManager.getInstance(newManagerTyoe).initialize(context);
        }
        for (ArcusManagerType managerType : ArcusManagerType.getSyncArcusManagerTypes()) {
            ArcusManager.getInstance(managerType).initialize(context);
        }
        AviaryHttpUtils.initialize(context);
        mAmazonAccountManager = AmazonAccountManager.getInstance(context);
        mCacheContext = AdCacheContext.getInstance(context);
        mNetworkController = NetworkExecutorController.getInstance(context);
        // Network callbacks are registered before the controller is handed to the queue manager
        // below.
        mNetworkController.checkAndRegisterNetworkCallbacks();
        // The queue manager needs the account manager and network controller, and it must exist
        // before the weblab controller, SIS manager and account-sync listener, which all take it.
        blackbirdQueueManager = BlackbirdQueueManager.getInstance(mAmazonAccountManager, mNetworkController, context);
        mWeblabController = WeblabController.getInstance(context, blackbirdQueueManager);
        mSisManager = SisManager.getInstance(context, blackbirdQueueManager);
        mAdEventRecorder = AdEventRecorder.getInstance(context);
        AsyncIOAccountSyncListenerWrapper accountSyncListener = AsyncIOAccountSyncListenerWrapper.getInstance(context,
                blackbirdQueueManager);
        // Each creation of the service starts one account sync, reported to the wrapper listener
        // built from the queue manager.
        mAmazonAccountManager.syncAccountInfo(accountSyncListener);
    }

    @Override
    public void onDestroy() {
        // Metrics are flushed after the framework's onDestroy, so anything recorded during the
        // handled work is sent.
        super.onDestroy();
        Metrics.flush();
        MinervaMetrics.flush();
        log.info("onDestroy", "BlackbirdJobIntentService is destroyed.");
    }

    @Override
    public void onHandleWork(Intent intent) {
        // A null intent is logged and does no work.
        if (intent != null) {
            String action = intent.getAction();
            log.info("onHandleWork", "Called with action :" + action);
            if ("com.amazon.kso.blackbird.REFRESH_AD".equals(action)) {
                // When the Fire ad ID has changed, the new value is stored and the SIS last-sync
                // timestamps are cleared before the SIS calls that follow.
                if (mSisManager.hasFireAdIdChanged()) {
                    mSisManager.updateFireAdIdSharedPref();
                    mSisManager.clearLastSyncTimeStamps();
                }
                // The SIS calls, account sync, periodic ad refresh, partner ID update and client
                // config update run in this order on every REFRESH_AD intent.
                mSisManager.registerOAuth();
                mSisManager.updateDevInfo();
                mAmazonAccountManager.syncAccountInfo();
                handlePeriodicAdSyncAction();
                DevicePartnerIdManager.getInstance(this.getApplicationContext()).updatePartnerId();
                updateClientsWithDeviceAttributes();
            } else if ("com.amazon.kso.blackbird.arcus.action.ARCUS_SYNC".equals(action)) {
                ArcusManagerUtils.handlePeriodicArcusSyncAction(getApplicationContext(), false);
            } else if ("com.amazon.dcp.sso.action.account.added".equals(action)) {
                handleAccountAddedAction();
            } else if ("com.amazon.dcp.sso.action.account.removed".equals(action)) {
                handleAccountRemoved();
            } else if ("com.amazon.intent.SYNC".equals(action)) {
                handleAmazonSync();
            } else {
                // Unknown actions are only logged, and no handler runs.
                log.error("onHandleWork", "Unrecognized command sent to service. Intent action: " + action);
            }
        } else {
            log.info("onHandleWork", "Called with empty intent");
        }
    }

    /**
     * Client configs are updated first. The refresh then goes through
     * blackbirdQueueManager.executeP0Task, not through performRefresh and its executor, and its
     * latency is recorded under the "AmzSyncAllAds" strategy name.
     */
    private void handleAmazonSync() {
        AdRefreshTask.IAdRefreshStatusListener refreshStrategyListener = new AdRefreshTask.IAdRefreshStatusListener() {
            @Override
            public void onCompleted(long elapsedTime) {
                Metrics.getMetrics().recordTimerMetrics(BlackbirdMetrics.Blackbird.getMetricsWithFields(BlackbirdMetrics.Blackbird.RefreshStrategyLatency,
                        "AmzSyncAllAds"), elapsedTime);
                MinervaMetrics.getMetrics().
                        recordTimerMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(
                                MinervaBlackbirdMetrics.RefreshStrategyLatency.getMetricDef(),
                                new HashMap<MinervaMetricDimensions, Object>() {{
                                    put(MinervaMetricDimensions.STRATEGY,
                                            "AmzSyncAllAds");
                                }}), elapsedTime);
            }
        }; // Listens for once the Stragegy has run
        updateClientsWithDeviceAttributes();
        // The arguments match those of createAdRefreshTask, with AmazonSyncRefreshStrategy as the
        // strategy.
        AdRefreshTask refreshTask = new AdRefreshTask(blackbirdQueueManager, this, mCacheContext,
                refreshStrategyListener, new AmazonSyncRefreshStrategy(mCacheContext), System.nanoTime(),
                mWeblabController, mAdEventRecorder);
        blackbirdQueueManager.executeP0Task(refreshTask);
    }

    private void performRefresh(AdRefreshTask.IAdRefreshStatusListener refreshStrategyListener,
                                AdRefreshTask.IAdRefreshStrategy refreshStrategy) {
        // The task runs on Constants.NON_NETWORK_AWARE_EXEC directly, not through the queue
        // manager used by handleAmazonSync.
        createAdRefreshTask(refreshStrategyListener, refreshStrategy).executeOnExecutor(Constants.NON_NETWORK_AWARE_EXEC);
    }

    private void handlePeriodicAdSyncAction() {
        // The concatenation logs "PeriodicAdSync".
        log.info("handlePeriodicAdSyncAction", "Performing: Periodic" + "AdSync");
        performRefresh(new AdRefreshTask.IAdRefreshStatusListener() {
            @Override
            public void onCompleted(long elapsedTime) {
                log.debug("handlePeriodicAdSyncAction.onCompleted", "Completed : Periodic" + "AdSync");
                // Latency for this strategy is recorded under "Periodic" in both metric systems.
                Metrics.getMetrics().recordTimerMetrics(BlackbirdMetrics.Blackbird.getMetricsWithFields(BlackbirdMetrics.Blackbird.RefreshStrategyLatency, "Periodic"), elapsedTime);
                MinervaMetrics.getMetrics().
                        recordTimerMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(
                                MinervaBlackbirdMetrics.RefreshStrategyLatency.getMetricDef(),
                                new HashMap<MinervaMetricDimensions, Object>() {{
                                    put(MinervaMetricDimensions.STRATEGY, "Periodic");
                                }}), elapsedTime);
            }
        }, PeriodicRefreshStrategy.getInstance(getApplicationContext()));
    }

    private void updateClientsWithDeviceAttributes() {
        // Client configs are updated through DeviceAttributesManager with the application context
        // and the account manager set up in onCreate.
        DeviceAttributesManager deviceAttributesManager = DeviceAttributesManager.getInstance(
                getApplicationContext(), mAmazonAccountManager);
        deviceAttributesManager.updateClientConfigs();
    }

    private void handleAccountAddedAction() {
        // Ad caches are cleared in onPreSync, before the account changes. If the sync fails, that
        // clearing is the only effect. On success, the weblab client is refreshed with the new
        // account info, the SIS state is redone, the partner ID is updated, and every ad is
        // refreshed with AllAdsRefreshStrategy, with latency recorded under "AllAds".
        mAmazonAccountManager.syncAccountInfo(new IAmazonAccountSyncListener() {
            @Override
            public void onPreSync() {
                // The account is going to change, so the cached ads are cleared.
                mCacheContext.clearCaches();
            }

            @Override
            public void onSyncComplete(boolean success, AmazonAccountInfo accountInfo) {
                if (success) {
                    log.info("handleAccountAddedAction", "We have a new account, refreshing the weblab client");
                    mWeblabController.refresh(accountInfo);
                    log.info("handleAccountAddedAction", "We have a new account, triggering calls to SisManager");
                    // Timestamps are cleared before registerOAuth and updateDevInfo, so those
                    // calls do not rely on the previous account's last-sync times.
                    mSisManager.clearLastSyncTimeStamps();
                    mSisManager.registerOAuth();
                    mSisManager.updateDevInfo();
                    DevicePartnerIdManager.getInstance(getApplicationContext()).updatePartnerId();
                    AdRefreshTask.IAdRefreshStatusListener refreshStrategyListener = new AdRefreshTask.IAdRefreshStatusListener() {
                        @Override
                        public void onCompleted(long elapsedTime) {
                            Metrics.getMetrics().recordTimerMetrics(BlackbirdMetrics.Blackbird.getMetricsWithFields(BlackbirdMetrics.Blackbird.RefreshStrategyLatency,
                                    "AllAds"), elapsedTime);
                            MinervaMetrics.getMetrics().
                                    recordTimerMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(
                                            MinervaBlackbirdMetrics.RefreshStrategyLatency.getMetricDef(),
                                            new HashMap<MinervaMetricDimensions, Object>() {{
                                                put(MinervaMetricDimensions.STRATEGY,
                                                        "AllAds");
                                            }}), elapsedTime);
                        }
                    };
                    performRefresh(refreshStrategyListener, new AllAdsRefreshStrategy());
                }
            }
        });
        // Client configs are updated as soon as syncAccountInfo returns, whatever the listener
        // reports.
        updateClientsWithDeviceAttributes();
    }

    private void handleAccountRemoved() {
        // The account manager is notified first, then running queue tasks are cancelled with
        // reason "AccountRemoved". The account-added flow then runs, so caches are cleared and, if
        // the sync succeeds, the refresh covers whatever account remains.
        mAmazonAccountManager.notifyAccountRemoved();
        blackbirdQueueManager.cancelRunningTasks("AccountRemoved");
        handleAccountAddedAction();
    }
}
