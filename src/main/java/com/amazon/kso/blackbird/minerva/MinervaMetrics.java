/*
 * Holds one process-wide reporter in a volatile static field. init creates and starts it once, and
 * the static flush and shutdown forward to it, doing nothing while it is unset.
 */
package com.amazon.kso.blackbird.minerva;

import android.content.Context;

import com.amazon.kso.blackbird.log.Logger;

public class MinervaMetrics {
    private static final Logger log = new Logger("kso.MinervaMetrics");
    private static volatile IMinervaMetricsReporter sMetrics = null;

    public static void flush() {
        if (sMetrics != null) {
            sMetrics.flush();
        }
    }

    /**
     * Throws IllegalStateException until init or setMetrics has supplied a reporter.
     */
    public static IMinervaMetricsReporter getMetrics() {
        if (sMetrics != null) {
            return sMetrics;
        }
        log.error("getMetrics", "MinervaMetrics.init(Context) must be called before calling getMetrics()");
        throw new IllegalStateException("Metric reporter has not been set");
    }

    public static synchronized void init(Context context) {
        synchronized (MinervaMetrics.class) {
            if (sMetrics == null) {
                IMinervaMetricsReporter reporter = MinervaMetricReporter.create(context);
                sMetrics = reporter;
                reporter.start();
            }
        }
    }

    /**
     * Replaces the reporter without starting the new one or shutting down the old one.
     */
    public static void setMetrics(IMinervaMetricsReporter metricsReporter) {
        sMetrics = metricsReporter;
    }

    public static void shutdown() {
        if (sMetrics != null) {
            sMetrics.shutdown();
        }
    }
}
