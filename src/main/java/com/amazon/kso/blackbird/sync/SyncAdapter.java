package com.amazon.kso.blackbird.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.service.BlackbirdJobIntentService;
import com.amazon.kso.blackbird.util.Utils;

/**
 * Routes each sync by its "SYNC_TYPE" extra to BlackbirdJobIntentService, so the real work runs
 * there rather than on the sync thread.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {
    /**
     * TAG for log
     */
    protected static final Logger log = new Logger("kso.SyncAdapter");

    private Context mContext;

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mContext = context;
    }

    /**
     * Runs on the framework's sync thread. A missing or unknown SYNC_TYPE is logged and dropped.
     * syncResult is never updated, so the framework sees no errors from this method.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        try {
            if (null != extras) {
                log.debug("onPerformSync", "Called with bundle :" + Utils.bundle2string(extras));

                String syncType = extras.getString("SYNC_TYPE");
                if (null != syncType) {
                    Intent syncIntent = new Intent(mContext, BlackbirdJobIntentService.class);

                    // check if the sync is for a new ad refresh
                    if ("PeriodicAdSync".compareTo(syncType) == 0) {
                        log.info("onPerformSync", "Sending intent to Blackbird.com.amazon.kso.blackbird.REFRESH_AD");

                        // "PeriodicAdSync" is the value enableSyncAdapter puts in the bundle.
                        syncIntent.setAction("com.amazon.kso.blackbird.REFRESH_AD");
                        BlackbirdJobIntentService.enqueueWork(mContext, syncIntent);

                        // Returning here keeps a handled sync out of the "invalid bundle" log
                        // below.
                        return;
                    }

                    // check if the sync is for ARCUS
                    if("ArcusPeriodicSync".compareTo(syncType) == 0) {
                        log.info("onPerformSync", "Sending intent to Blackbird.com.amazon.kso.blackbird.arcus.action.ARCUS_SYNC");

                        // Matches the bundle built by enableArcusSyncAdapter.
                        syncIntent.setAction("com.amazon.kso.blackbird.arcus.action.ARCUS_SYNC");
                        BlackbirdJobIntentService.enqueueWork(mContext, syncIntent);

                        return;
                    }
                }
            }
            
            // Someone is asking for sync without valid data in the bundle. We can ignore it better for now.
            log.debug("onPerformSync", "Ignoring sync. Invalid bundle data");
        } catch (Exception e) {
            // This could happen when trying to unmarshal the bundle received or
            // just in case the sync itself is interrupted.
            log.error("onPerformSync", "Exception occurred during sync. This could happen if the sync is interrupted or canceled.", e);
        }   
    }
}
