package com.amazon.kso.blackbird.metrics;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Internal storage for the singular IMetricsReporter this application should use.
 * 
 * The context and application name must be set with setContext before init or the first
 * call to getMetrics; otherwise init throws an IllegalStateException.
 */
public class Metrics {
    private static final String TAG = BlackbirdMetrics.class.getName();
    private static final boolean ENABLE_LOGGER = false;
    private static final ReentrantLock S_INIT_LOCK = new ReentrantLock();
    private static final boolean mUseMetricReporter = true;
    /**
     * Program name init(Context) reports under, the name the service passes to setContext.
     */
    private static final String APP_NAME = "KsoBlackbird";

    /**
     * volatile so the unlocked null check in getMetrics sees a fully published reporter. init
     * checks again under the lock.
     */
    private static volatile IMetricsReporter sMetrics;
    private static Context sContext;
    private static String sAppName;

    public static IMetricsReporter getMetrics() {
        if (sMetrics == null) {
            // Lazy creation. Throws IllegalStateException if setContext has not run yet.
            init();
        }
        return sMetrics;
    }

    public static void setContext(Context context, String appName) {
        // The context is replaced on every call. The app name from the first call is kept, and
        // later names are only logged.
        sContext = context;
        if (sAppName == null) {
            sAppName = appName;
        } else {
            StringBuilder errorString = new StringBuilder();
            errorString.append("Can't set sAppName to: ").append(appName);
            errorString.append(" since it has already been set to: ").append(sAppName);
            if (!sAppName.equals(appName)) {
                errorString.append(" Metrics may be logged using incorrect App Name");
            }
            Log.w(TAG, errorString.toString());
        }
    }

    public static String getAppName() {
        return sAppName;
    }

    public static void init() {
        S_INIT_LOCK.lock();
        try {
            if (sMetrics != null) {
                // Another thread already initialized the metrics
                return;
            }

            if (sContext == null || sAppName == null) {
                throw new IllegalStateException();
            }
            if (mUseMetricReporter) {
                sMetrics = MetricReporter.create(sContext, sAppName);
                ((MetricReporter) sMetrics).start();
            }

        } finally {
            S_INIT_LOCK.unlock();
        }
    }

    /**
     * Sets the context and creates the reporter on the first call; later calls do nothing.
     */
    public static void init(Context context) {
        if (sMetrics == null) {
            setContext(context, APP_NAME);
            init();
        }
    }

    /**
     * Reports the metrics recorded so far; does nothing before the reporter is created.
     */
    public static void flush() {
        if (sMetrics != null) {
            sMetrics.flush();
        }
    }

    public static void shutdown() {
        // Never creates a reporter, so with none created this does nothing. sMetrics stays set, so
        // getMetrics afterwards returns the shut-down reporter.
        if (sMetrics != null) {
            sMetrics.shutdown();
        }
    }
}
