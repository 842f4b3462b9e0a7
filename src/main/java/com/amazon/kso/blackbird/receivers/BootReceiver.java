/*
 * On BOOT_COMPLETED, sets up the periodic sync adapters and records a boot-up counter in both the
 * PMET and Minerva metrics. Broadcasts with any other action are ignored.
 */
package com.amazon.kso.blackbird.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.metrics.Metrics;
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;
import com.amazon.kso.blackbird.sync.PeriodicSyncAdapterManager;

/**
 * BroadcastReceiver that can receive an ACTION_BOOT_COMPLETED event
 * and enable sync adapters.
 *
 * <pre>
 * <b><u>Intent Dispatched:</u></b>
 * <i>None</i>
 *
 * <b><u>Intent handled:</u></b>
 * <code>android.intent.action.BOOT_COMPLETED</code>
 * </pre>
 */
public class BootReceiver extends BroadcastReceiver {

	private static final Logger log = new Logger("kso.BootReceiver");

	public BootReceiver() {

	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			log.info("onReceive", "Detected bootup, setting sync adapters.");
			PeriodicSyncAdapterManager.enableSyncAdapter(false, context);
			PeriodicSyncAdapterManager.enableArcusSyncAdapter(true);
			// An IllegalStateException from either metrics call is logged and not rethrown. If the
			// first call throws, the Minerva counter is not recorded.
			try {
				Metrics.getMetrics().recordCounterMetric(BlackbirdMetrics.Blackbird.BootUp);
				MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.BootUp.getMetricDef());
			} catch (final IllegalStateException e) {
				log.error("onReceive", "Cached exception when record PMET: " + e);
			}
		}
	}
}
