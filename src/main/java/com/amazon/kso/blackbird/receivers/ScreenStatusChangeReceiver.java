/*
 * Stores screen state ON or OFF in shared preferences based on the intent's audio plug state,
 * treating HDMI audio plugged as screen on. The action is not checked.
 */
package com.amazon.kso.blackbird.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.util.ScreenState;
import com.amazon.kso.blackbird.util.SharedPrefKey;
import com.amazon.kso.blackbird.util.SharedPreferencesUtils;

/**
 * Broadcast receiver for screen status change intents. Uses the HDMI audio
 * plug state to track whether the screen is on.
 */
public class ScreenStatusChangeReceiver extends BroadcastReceiver {

    private static final int HDMI_AUDIO_PLUG_STATE_PLUGGED = 1;
    private static final int HDMI_AUDIO_PLUG_STATE_UNPLUGGED = 0;
    private static final Logger log = new Logger("kso.ScreenStatusChangeReceiver");
    /**
     * Overwritten on every receive, so it holds only the value from the last broadcast; it starts
     * as plugged.
     */
    private int screenStatus = HDMI_AUDIO_PLUG_STATE_PLUGGED;

    @Override
    public void onReceive(final Context context, final Intent intent) {

        // A missing extra defaults to plugged, so an intent without EXTRA_AUDIO_PLUG_STATE records
        // ON.
        screenStatus = intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE,
        		HDMI_AUDIO_PLUG_STATE_PLUGGED);

        if(screenStatus == HDMI_AUDIO_PLUG_STATE_UNPLUGGED) {
            SharedPreferencesUtils.putStringSharedPrefValue(context, SharedPrefKey.SCREEN_STATE, ScreenState.OFF.toString());
            log.debug("onReceive", "Screen is: " + ScreenState.OFF.toString() + ". Timestamp: " + System.currentTimeMillis());
        }

        else if(screenStatus == HDMI_AUDIO_PLUG_STATE_PLUGGED) {
            SharedPreferencesUtils.putStringSharedPrefValue(context, SharedPrefKey.SCREEN_STATE, ScreenState.ON.toString());
            log.debug("onReceive", "Screen is: " + ScreenState.ON.toString() + ". Timestamp: " + System.currentTimeMillis());
        }
        else {
            log.debug("onReceive", "Screen is: " + screenStatus + ". Timestamp: " + System.currentTimeMillis());
        }
    }
}
