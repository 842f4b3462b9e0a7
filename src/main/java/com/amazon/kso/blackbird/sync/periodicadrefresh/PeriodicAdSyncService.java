package com.amazon.kso.blackbird.sync.periodicadrefresh;

import android.accounts.Account;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.sync.SyncAdapter;

/**
 * Each of this service's instances hands out the one SyncAdapter held in sSyncAdapter, created by
 * whichever instance runs onCreate first.
 */
public class PeriodicAdSyncService extends Service {

    private static final Logger log = new Logger("kso.PeriodicAdSyncService");

    private static final Object sSyncAdapterLock = new Object();

    private static SyncAdapter sSyncAdapter = null;

    /**
     * Get the system account that this Periodic Ad Sync Service's Sync Adapter can connect with.
     * 
     * @return the periodic ad sync account
     */
    public static Account getPeriodicAdSyncAccount() {
        // A new Account is built on each call, but Account equality uses name and type only, so
        // every result equals the others.
        return new Account("kso.blackbird.account", "com.amazon.kso.blackbird.ACCT_TYPE_PeriodicAdSync");
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Android runs onCreate before onBind, so sSyncAdapter is already set here.
        return sSyncAdapter.getSyncAdapterBinder();
    }

    /**
     * Instantiate the single Sync Adapter for the Advertising sync service.
     */
    @Override
    public void onCreate() {
        // The static lock keeps two onCreate calls from each creating an adapter.
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new SyncAdapter(getApplicationContext(), true);
                log.debug("onCreate", "Sync Service & Adapter created : PeriodicAdSync");
            } else {
                log.verbose("onCreate", "Ad Sync Service created. : PeriodicAdSync");
            }
        }
    }
}
