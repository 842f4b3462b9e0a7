/*
 * Redirects every received broadcast, without filtering by action, to BlackbirdServiceImpl and
 * starts that service while holding a wake lock.
 */
package com.amazon.kso.blackbird.receivers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.service.BlackbirdServiceImpl;

/**
 * BroadcastReceiver that forwards time change events to Blackbird.
 */
public class TimeChangeReceiver extends WakefulBroadcastReceiver {
    private static final Logger log = new Logger("kso.TimeChangeReceiver");

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Reusing the received intent keeps its action and extras for the service.
        intent.setComponent(new ComponentName(context, BlackbirdServiceImpl.class));
        log.info("onReceive", "Sending time change intent to Blackbird");
        startWakefulService(context, intent);
    }
}
