/*
 * On any broadcast it receives, without checking the action, starts a background re-read of
 * application restrictions through ParentalControlManager, which stores the result in shared
 * preferences.
 */
package com.amazon.kso.blackbird.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.parentalControl.ParentalControlManager;

/**
 * Broadcast receiver for synchronizing restrictions when the application
 * restrictions change.
 */
public class RestrictionsChangedReceiver extends BroadcastReceiver {

    private static final Logger log = new Logger("kso.RestrictionsChangedReceiver");

    @Override
    public void onReceive(final Context context, final Intent intent) {
        log.info("onReceive", "Receive restrictions change event, update restriction values.");
        ParentalControlManager.syncRestrictions(context);
    }
}
