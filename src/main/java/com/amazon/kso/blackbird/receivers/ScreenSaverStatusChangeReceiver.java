/*
 * Stores the screen saver state in shared preferences: ON when dreaming starts and OFF when it
 * stops. Other actions are ignored.
 */
package com.amazon.kso.blackbird.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.util.AdRefreshTrigger;
import com.amazon.kso.blackbird.util.RefreshUtils;
import com.amazon.kso.blackbird.util.ScreenSaverState;
import com.amazon.kso.blackbird.util.SharedPrefKey;
import com.amazon.kso.blackbird.util.SharedPreferencesUtils;

/**
 * Broadcast receiver for screen saver status change intents. Used to determine
 * if user is currently in screen saver mode.
 */
public class ScreenSaverStatusChangeReceiver extends BroadcastReceiver {

    private static final Logger log = new Logger("kso.ScreenSaverStatusChangeReceiver");

    @Override
    public void onReceive(final Context context, final Intent intent) {

        if (Intent.ACTION_DREAMING_STARTED.equals(intent.getAction())) {
            log.debug("onReceive", "Screen saver mode is on");
            // Only the start of dreaming sets the ad refresh trigger; stopping leaves whatever
            // trigger was last set.
            RefreshUtils.setRefreshTrigger(AdRefreshTrigger.SCREEN_SAVER.toString());
            SharedPreferencesUtils.putStringSharedPrefValue(context, SharedPrefKey.SCREEN_SAVER_STATE, ScreenSaverState.ON.toString());
        }

        else if (Intent.ACTION_DREAMING_STOPPED.equals(intent.getAction())) {
            log.debug("onReceive", "Screen saver mode is off");
            // The stored state is a string, ScreenSaverState's toString output, so readers must
            // compare against that same form.
            SharedPreferencesUtils.putStringSharedPrefValue(context, SharedPrefKey.SCREEN_SAVER_STATE, ScreenSaverState.OFF.toString());
        }
    }

}
