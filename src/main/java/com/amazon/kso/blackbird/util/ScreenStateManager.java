/*
 * Keeps a receiver registered for HDMI audio plug broadcasts while an instance is in use, and
 * offers a static check of the screen state kept in shared preferences. As with the screen saver
 * manager, the constructor registers on the given context and cleanUp unregisters from the saved
 * one.
 */
package com.amazon.kso.blackbird.util;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.receivers.ScreenStatusChangeReceiver;

public class ScreenStateManager {
    private static final Logger log = new Logger("kso.ScreenStateManager");
    private ScreenStatusChangeReceiver screenStatusChangeReceiver = null;
    private Context mContext;


    public ScreenStateManager(Context context) {
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG);
        screenStatusChangeReceiver = new ScreenStatusChangeReceiver();
        context.registerReceiver(screenStatusChangeReceiver, filter);
        mContext = context;
    }

    /**
     * Check if the screen is currently on. An unknown (empty) state counts as on.
     */
    public static boolean isScreenStateOn(Context context) {
        String screenState = SharedPreferencesUtils.getStringSharedPrefValue(context, SharedPrefKey.SCREEN_STATE);
        // An empty value, from a missing key or a failed read, is treated as on. Otherwise only
        // the exact string "on" counts, so "off" or "unknown" returns false.
        if(screenState.isEmpty()) {
            return true;
        }
        return screenState.equals(ScreenState.ON.toString());
    }

   public void cleanUp() {
        try {
            mContext.unregisterReceiver(screenStatusChangeReceiver);
        } catch (IllegalArgumentException illegalArgumentException) {
            log.error("cleanUp","Error in unregistering ScreenStatusChangeReceiver", illegalArgumentException);
        }
   }
}
