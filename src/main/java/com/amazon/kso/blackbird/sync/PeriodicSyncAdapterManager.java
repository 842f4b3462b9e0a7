package com.amazon.kso.blackbird.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.PeriodicSync;
import android.os.Bundle;

import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.sync.arcus.PeriodicArcusSyncService;
import com.amazon.kso.blackbird.sync.periodicadrefresh.PeriodicAdSyncService;
import com.amazon.kso.blackbird.util.RefreshUtils;
import com.amazon.kso.blackbird.util.Utils;

import java.util.List;

/**
 * Provides functionality to manage the sync adapter
 *   (e.g. enable/disable/check status)
 */
public class PeriodicSyncAdapterManager {
    private static final Logger log = new Logger("kso.PeriodicSyncAdapterManager");

    /**
     * Constants related to the cancelling the syncs
     */
    private static final int SYNC_CANCEL_ATTEMPT_SLEEP_MS = 1000;
    /**
     * These bound the cancel loop to 3 attempts with 1000 ms sleeps. Disabling can block the
     * calling thread for about 3 seconds.
     */
    private static final int MAX_SYNC_CANCEL_ATTEMPT = 3;

    /**
     * A simple code to indicate the sync adapter is enabled.
     */
    private static final int SYNC_ENABLED = 1;

    /**
     * A simple code to indicate the sync adapter is disabled.
     */
    private static final int SYNC_DISABLED = 0;

    /**
     * Static helpers only; not meant to be instantiated.
     */
    private PeriodicSyncAdapterManager(){}

    /**
     * Disable the ad eligibility sync service
     *   (ie. turning off the service (and thus all refreshes) and deregistering any existing refresh jobs)
     */
    public static void disableSyncAdapter() {
        // Order matters. Syncable is cleared first so no new sync starts while cancelling. Running
        // or queued syncs are cancelled next, and periodic entries are removed last.
        log.info("disableSyncAdapter","Disabling KSO Periodic SyncAdapter");
        Account acc = PeriodicAdSyncService.getPeriodicAdSyncAccount();

        // First disable the possibility of any new automatic sync
        ContentResolver.setIsSyncable(acc, "com.amazon.kso.blackbird", SYNC_DISABLED);

        // Then try to cancel any existing sync
        // This doesn't guarantee that there's not an active sync, but is good enough
        for (int attempt = 0; attempt< MAX_SYNC_CANCEL_ATTEMPT; attempt++) {
            ContentResolver.cancelSync(acc, "com.amazon.kso.blackbird");

            // Good case to exit, no active sync and no pending one after cancelling
            if (!isSyncActive() && !isSyncPending()) {
                log.debug("disableSyncAdapter","No active or pending pending after cancelling.");
                break;
            }

            // There is a sync still active or pending (in queue). Might worth to retry.
            log.debug("disableSyncAdapter","A sync is still active or pending after cancelling. Retry.");
            try {
                // The sleep also runs after the last failed attempt. Periodic syncs are removed
                // afterwards whether or not a sync is still running.
                Thread.sleep(SYNC_CANCEL_ATTEMPT_SLEEP_MS);
            }
            catch(InterruptedException e) {
                // An interrupt only cuts this wait short; the loop continues with the next
                // attempt.
                log.error("disableSyncAdapter", "Thread is interrupted while waiting for retry.", e);
            }
        }

        // Finally remove all registered periodic syncs
        List<PeriodicSync> prevSyncs = ContentResolver.getPeriodicSyncs(acc,
                "com.amazon.kso.blackbird");
        for(PeriodicSync p: prevSyncs){
            log.debug("disableSyncAdapter","Remove one periodic sync "
                    + p.toString() + " with bundle " + Utils.bundle2string(p.extras));
            // Periodic syncs are keyed by account, authority and extras, so the stored extras
            // select exactly this entry.
            ContentResolver.removePeriodicSync(acc,
                    "com.amazon.kso.blackbird", p.extras);
        }
    }

    /**
     * Enable the ad eligibility sync service.
     *   (ie. starting the service and activating the periodic ad eligibility syncs, as appropriate for the app)
     * @param syncNow boolean representing whether to immediately sync upon enabling
     */
    public static void enableSyncAdapter(boolean syncNow, Context context) {
        // Both sync kinds share the authority "com.amazon.kso.blackbird" and are told apart only
        // by their accounts.
        log.info("enableSyncAdapter","Enabling KSO Periodic SyncAdapter");
        Account acc = PeriodicAdSyncService.getPeriodicAdSyncAccount();

        ContentResolver.setIsSyncable(acc, "com.amazon.kso.blackbird", SYNC_ENABLED);
        ContentResolver.setSyncAutomatically(acc,
                "com.amazon.kso.blackbird", true);
        Bundle bundle = new Bundle();
        // This SYNC_TYPE value must match the string SyncAdapter.onPerformSync checks, or the sync
        // is logged and ignored.
        bundle.putString("SYNC_TYPE", "PeriodicAdSync");

        // In seconds, as addPeriodicSync expects.
        long syncPeriod = RefreshUtils.getPeriodicAdSyncIntervalTotalSeconds(context);

        List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(acc,
                "com.amazon.kso.blackbird");
        if(syncs.isEmpty()) {
            log.info("enableSyncAdapter","Scheduling KSO periodic SyncAdapter with freq (secs) = " + String.valueOf(syncPeriod));
            ContentResolver.addPeriodicSync(acc,
                    "com.amazon.kso.blackbird", bundle, syncPeriod);
        } else {
            log.info("enableSyncAdapter","Periodic schedule already created for KSO SyncAdapter");

            // Cleanup old syncs if period has changed
            for (PeriodicSync p : syncs) {
                log.debug("enableSyncAdapter", "Current KSO sync: "
                        + p.toString() + " with bundle " + Utils.bundle2string(p.extras));

                // addPeriodicSync with the same account, authority and extras updates the existing
                // entry's period instead of adding another. It always passes this method's bundle,
                // so only an entry with matching extras is replaced.
                if (p.period != syncPeriod) {
                    // Re-register <bundle, syncPeriod> to replace existing sync
                    ContentResolver.addPeriodicSync(acc,
                            "com.amazon.kso.blackbird", bundle, syncPeriod);
                    log.info("enableSyncAdapter","Period updated to " + String.valueOf(syncPeriod));
                }
            }
        }

        if(syncNow) {
            log.info("enableSyncAdapter","Request an immediate sync for KSO");
            // Uses the same bundle as the periodic sync, so SyncAdapter routes the immediate run
            // the same way.
            ContentResolver.requestSync(acc, "com.amazon.kso.blackbird", bundle);
        }
    }


    /**
     * Disable the Arcus sync service
     *   (ie. turning off the service (and thus all refreshes) and deregistering any existing refresh jobs)
     */
    public static void disableArcusSyncAdapter() {
        log.info("disableArcusSyncAdapter","Disabling KSO Periodic SyncAdapter");
        // Same sequence as disableSyncAdapter, but for the ARCUS account and its own active and
        // pending checks.
        Account acc = PeriodicArcusSyncService.getPeriodicArcusSyncAccount();

        // First disable the possibility of any new automatic sync
        ContentResolver.setIsSyncable(acc, "com.amazon.kso.blackbird", SYNC_DISABLED);

        // Then try to cancel any existing sync
        // This doesn't guarantee that there's not an active sync, but is good enough
        for (int attempt = 0; attempt< MAX_SYNC_CANCEL_ATTEMPT; attempt++) {
            ContentResolver.cancelSync(acc, "com.amazon.kso.blackbird");

            // Good case to exit, no active sync and no pending one after cancelling
            if (!isArcusSyncActive() && !isArucsSyncPending()) {
                log.debug("disableArcusSyncAdapter","No active or pending pending after cancelling.");
                break;
            }

            // There is a sync still active or pending (in queue). Might worth to retry.
            log.debug("disableArcusSyncAdapter","A sync is still active or pending after cancelling. Retry.");
            try {
                Thread.sleep(SYNC_CANCEL_ATTEMPT_SLEEP_MS);
            }
            catch(InterruptedException e) {
                log.error("disableArcusSyncAdapter", "Thread is interrupted while waiting for retry.", e);
            }
        }

        // Finally remove all registered periodic syncs
        List<PeriodicSync> prevSyncs = ContentResolver.getPeriodicSyncs(acc,
                "com.amazon.kso.blackbird");
        for(PeriodicSync p: prevSyncs){
            log.debug("disableArcusSyncAdapter","Remove one periodic sync "
                    + p.toString() + " with bundle " + Utils.bundle2string(p.extras));
            ContentResolver.removePeriodicSync(acc,
                    "com.amazon.kso.blackbird", p.extras);
        }
    }

    /**
     * Enable the Arcus sync service.
     *   (ie. starting the service and activating the periodic arcus syncs, as appropriate for the app)
     * @param syncNow boolean representing whether to immediately sync upon enabling
     */
    public static void enableArcusSyncAdapter(boolean syncNow) {
        log.info("enableArcusSyncAdapter","Enabling Arcus Periodic SyncAdapter");
        Account acc = PeriodicArcusSyncService.getPeriodicArcusSyncAccount();

        ContentResolver.setIsSyncable(acc, "com.amazon.kso.blackbird", SYNC_ENABLED);
        ContentResolver.setSyncAutomatically(acc,
                "com.amazon.kso.blackbird", true);
        Bundle bundle = new Bundle();
        // Must match the "ArcusPeriodicSync" check in SyncAdapter.onPerformSync.
        bundle.putString("SYNC_TYPE", "ArcusPeriodicSync");

        // The interval comes from ARCUS, in seconds. A changed value takes effect on the next call
        // through the period check below.
        long syncPeriod = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getLong(
                BlackbirdArcusManagedProperty.SYNC_SERVICE_INTERVAL_SECONDS);
        List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(acc,
                "com.amazon.kso.blackbird");
        if(syncs.isEmpty()) {
            log.info("enableArcusSyncAdapter","Scheduling Arcus periodic SyncAdapter with freq (secs) = " + String.valueOf(syncPeriod));
            ContentResolver.addPeriodicSync(acc,
                    "com.amazon.kso.blackbird", bundle, syncPeriod);
        } else {
            log.info("enableArcusSyncAdapter","Periodic schedule already created for Arcus SyncAdapter");

            // Cleanup old syncs if period has changed
            for (PeriodicSync p : syncs) {
                log.debug("enableArcusSyncAdapter", "Current Arcus sync: "
                        + p.toString() + " with bundle " + Utils.bundle2string(p.extras));

                if (p.period != syncPeriod) {
                    // Re-register <bundle, syncPeriod> to replace existing sync
                    ContentResolver.addPeriodicSync(acc,
                            "com.amazon.kso.blackbird", bundle, syncPeriod);
                    log.info("enableArcusSyncAdapter","Arcus Period updated to " + String.valueOf(syncPeriod));
                }
            }
        }

        if(syncNow) {
            log.info("enableArcusSyncAdapter","Request an immediate sync for Arcus");
            ContentResolver.requestSync(acc, "com.amazon.kso.blackbird", bundle);
        }
    }

    //
    //  Utility methods for the Periodic Ad Sync methods
    //
    public static boolean isSyncActive() {
        // Checks only the ad sync account; an active ARCUS sync on the same authority does not
        // count.
        if (ContentResolver.isSyncActive(PeriodicAdSyncService.getPeriodicAdSyncAccount(), "com.amazon.kso.blackbird") ) {
            log.info("isSyncActive","A sync is still active for authority com.amazon.kso.blackbird");
            return true;
        }
        else
            return false;
    }

    public static boolean isSyncPending() {
        // Pending means queued but not yet running. disableSyncAdapter stops retrying only when
        // this and isSyncActive are both false.
        if (ContentResolver.isSyncPending(PeriodicAdSyncService.getPeriodicAdSyncAccount(), "com.amazon.kso.blackbird") ) {
            log.info("isSyncPending","A sync is still in progress for authority com.amazon.kso.blackbird");
            return true;
        }
        else
            return false;
    }

    //
    //Utility methods for the Arcus Sync Service
    //
    public static boolean isArcusSyncActive() {
        // Checks only the ARCUS account; ad syncs on the same authority do not count.
        if (ContentResolver.isSyncActive(PeriodicArcusSyncService.getPeriodicArcusSyncAccount(), "com.amazon.kso.blackbird") ) {
            log.info("isSyncActive","A sync is still active for authority com.amazon.kso.blackbird");
            return true;
        }
        else
            return false;
    }

    public static boolean isArucsSyncPending() {
        if (ContentResolver.isSyncPending(PeriodicArcusSyncService.getPeriodicArcusSyncAccount(), "com.amazon.kso.blackbird") ) {
            log.info("isSyncPending","A sync is still in progress for authority com.amazon.kso.blackbird");
            return true;
        }
        else
            return false;
    }

}
