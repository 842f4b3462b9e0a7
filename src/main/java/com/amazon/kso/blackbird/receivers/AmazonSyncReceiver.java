/*
 * Hands the SYNC broadcast to BlackbirdJobIntentService by enqueuing a new intent that carries
 * only the received action. Any cache clearing mentioned in the log happens in the service, not
 * here.
 */
package com.amazon.kso.blackbird.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.service.BlackbirdJobIntentService;

/**
 * BroadcastReceiver that can receive the special Amazon SYNC event.
 *
 * <pre>
 * <b><u>Intents Handled:</u></b>
 * <code>com.amazon.intent.SYNC</code>
 * </pre>
 */
public class AmazonSyncReceiver extends WakefulBroadcastReceiver {
    public static final String SYNC_EVENT_INTENT_NAME = "com.amazon.intent.SYNC";
    public static final String SYNC_EVENT_PERMISSION_NAME = "com.amazon.tv.permission.SEND_SYNC_EVENT";
    private static final Logger log = new Logger("kso.AmazonSyncReceiver");

    @Override
    public void onReceive(final Context context, final Intent intent) {
        log.info("onReceive", "SYNC event received, clearing Blackbird db cache");
        final Intent serviceIntent = new Intent(context, BlackbirdJobIntentService.class);
        serviceIntent.setAction(intent.getAction());
        // Work is queued through enqueueWork rather than startWakefulService, so this receiver
        // takes no wake lock itself.
        BlackbirdJobIntentService.enqueueWork(context, serviceIntent);
    }
}
