/*
 * Redirects the received network broadcast to BlackbirdServiceImpl as a wakeful service start, but
 * only while some display is on; otherwise the event is dropped.
 */
package com.amazon.kso.blackbird.receivers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.view.Display;

import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.service.BlackbirdServiceImpl;

/**
 * BroadcastReceiver that forwards the network change event to Blackbird
 * if the screen is on.
 */
public class NetworkConnectionReceiver extends WakefulBroadcastReceiver {
    private static final Logger log = new Logger("kso.NetworkConnectionReceiver");

    /**
     * On API 20 and later, returns true if any display's state is anything but STATE_OFF, so
     * dozing or unknown states count as on. Older versions ask PowerManager.isScreenOn. Any
     * exception yields false, which drops the event.
     */
    private boolean isScreenOn(final Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                final DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
                for (final Display display : dm.getDisplays()) {
                    if (display.getState() != Display.STATE_OFF) {
                        return true;
                    }
                }
                return false;
            } else {
                final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                return powerManager.isScreenOn();
            }
        } catch (final Exception e) {
            log.error("isScreenOn", "Cannot determine the screen status", e);
            return false;
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The component is set on the received intent itself, so the service gets the original
        // action and extras. The wake lock taken by startWakefulService is held until the service
        // calls completeWakefulIntent.
        intent.setComponent(new ComponentName(context, BlackbirdServiceImpl.class));
        if (isScreenOn(context)) {
            log.info("onReceive", "Screen is on. Sending network conn change intent to Blackbird");
            startWakefulService(context, intent);
        }
    }
}
