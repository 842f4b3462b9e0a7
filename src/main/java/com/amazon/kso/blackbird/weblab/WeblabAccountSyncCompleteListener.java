/*
 * Reacts to the end of an account sync. With an account, it hands that account to the shared
 * WeblabController to initialize its client; without one, it only records a no-account metric. One
 * instance is created lazily by a synchronized getInstance, and later calls return it no matter
 * what context or scheduler they pass.
 */
package com.amazon.kso.blackbird.weblab;

import android.content.Context;

import com.amazon.kindle.kso.metrics.common.MetricsRecorder;
import com.amazon.kso.blackbird.account.AmazonAccountInfo;
import com.amazon.kso.blackbird.account.IAmazonAccountSyncListener;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueManager;
import com.amazon.kso.blackbird.jsEventsTracking.PmetUtilImplMinerva;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.util.Utils;

public class WeblabAccountSyncCompleteListener implements IAmazonAccountSyncListener {


    private final WeblabController weblabController;
    private final MetricsRecorder pmetUtil;

    private static final String PMET_NO_ACCOUNT = "SponsoredTilesAccountSyncListener_NoAccount";
    /**
     * Metric name used in place of PMET_NO_ACCOUNT when the recorder is a PmetUtilImplMinerva.
     */
    private static final String PMET_NO_ACCOUNT_MINERVA = PMET_NO_ACCOUNT + ":schemaId";

    private static final Logger log =
            new Logger("kso." + Utils.getSimpleNameFromClassName(WeblabAccountSyncCompleteListener.class.getName()));

    /**
     * Set only by getInstance and never cleared here, so the first controller and recorder stay in
     * use.
     */
    private static WeblabAccountSyncCompleteListener instace = null;

    /**
     *
     * @param weblabController an instance of the {@link WeblabController}
     * @param pmetUtil an instance of {@link com.amazon.kindle.kso.metrics.common.MetricsRecorder}
     */
    protected WeblabAccountSyncCompleteListener (WeblabController weblabController, MetricsRecorder pmetUtil) {
        this.weblabController = weblabController;
        this.pmetUtil = pmetUtil;
    }

    /**
     * Synchronized so that two threads making the first call cannot build two listeners; the
     * context and scheduler are used only on that first call.
     */
    public static synchronized WeblabAccountSyncCompleteListener getInstance(Context context, BlackbirdQueueManager networkTaskScheduler) {
        if (instace == null) {
            instace = new WeblabAccountSyncCompleteListener(WeblabController.getInstance(context, networkTaskScheduler),
                    Utils.getPmetUtil());
        }
        return instace;
    }

    @Override
    public void onPreSync() {
        // no action necessary; initialization happens in onSyncComplete.
    }

    @Override
    public void onSyncComplete(boolean hasAccount, AmazonAccountInfo account) {
        // With no account, the Weblab client is not initialized at all; only the log line and
        // metric mark the event.
        if (!hasAccount) {
            log.debug("onSyncComplete", "account sync. completed with no account");

            // Send an event to PMET
            if (pmetUtil instanceof PmetUtilImplMinerva) {
                pmetUtil.record(PMET_NO_ACCOUNT_MINERVA);
            }  else {
                pmetUtil.record(PMET_NO_ACCOUNT);
            }
        } else {
            // The synced account is passed straight to the controller, which owns client setup
            // from here.
            weblabController.initializeClient(account);
        }
    }
}
