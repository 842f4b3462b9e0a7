/*
 * Keeps a broadcast receiver registered for the system's dream (screen saver) start and stop
 * broadcasts while an instance is in use. It also offers a static check of the screen saver state
 * kept in shared preferences. The constructor registers the receiver on the given context, and
 * cleanUp unregisters it from that same context.
 */
package com.amazon.kso.blackbird.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.receivers.ScreenSaverStatusChangeReceiver;

public class ScreenSaverStateManager {
    private static final Logger log = new Logger("kso.ScreenSaverStateManager");
    private ScreenSaverStatusChangeReceiver screenSaverStatusChangeReceiver = null;
    private Context mContext;


    public ScreenSaverStateManager(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_DREAMING_STARTED);
        filter.addAction(Intent.ACTION_DREAMING_STOPPED);
        screenSaverStatusChangeReceiver = new ScreenSaverStatusChangeReceiver();
        context.registerReceiver(screenSaverStatusChangeReceiver, filter);
        mContext = context;
    }

    /**
     * Check if the screen saver is currently on or off.
     */
    public static boolean isScreenSaverStateOn(Context context) {
        String screenSaverState = SharedPreferencesUtils.getStringSharedPrefValue(context, SharedPrefKey.SCREEN_SAVER_STATE);
        return screenSaverState.equals(ScreenSaverState.ON.toString());
    }

   public void cleanUp() {
        try {
            // unregisterReceiver throws IllegalArgumentException when this receiver is not
            // registered, for example on a second cleanUp call; the catch logs it instead of
            // failing.
            mContext.unregisterReceiver(screenSaverStatusChangeReceiver);
        } catch (IllegalArgumentException illegalArgumentException) {
            log.error("cleanUp","Error in unregistering ScreenSaverStatusChangeReceiver", illegalArgumentException);
        }
   }
}
