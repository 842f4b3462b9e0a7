/*
 * Forwards every broadcast it receives to BlackbirdJobIntentService as queued work. Only the
 * action is copied into the new intent, so the original extras are not passed on.
 */
package com.amazon.kso.blackbird.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.service.BlackbirdJobIntentService;

/**
 * BroadcastReceiver for Account related Intents. The received action is
 * forwarded to {@link BlackbirdJobIntentService}.
 */
public class AccountChangeReceiver extends BroadcastReceiver {
	private static final Logger log = new Logger("kso.AccountChangeReceiver");

	@Override
	public void onReceive(final Context context, final Intent intent) {
		log.info("onReceive", "Account change event received with action: " + intent.getAction() + ", notifying Blackbird");
		final Intent serviceIntent = new Intent(context, BlackbirdJobIntentService.class);
		serviceIntent.setAction(intent.getAction());
		BlackbirdJobIntentService.enqueueWork(context, serviceIntent);
	}
}
