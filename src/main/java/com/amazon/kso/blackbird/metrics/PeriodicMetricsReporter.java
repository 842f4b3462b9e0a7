package com.amazon.kso.blackbird.metrics;

import android.content.Context;
import android.util.Log;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.client.metrics.PeriodicMetricReporterImpl;
import com.amazon.client.metrics.Priority;
import com.amazon.kso.blackbird.util.Utils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Keeps one MetricEvent per source name, all under a single PeriodicMetricReporterImpl created on
 * first use.
 */
public class PeriodicMetricsReporter implements IMetricsReporter {

    private static final String TAG = PeriodicMetricsReporter.class.getSimpleName();

    private static final Priority DFEUALT_PRIORITY = Priority.NORMAL;
    /**
     * 60000 ms, the one-minute aggregation interval.
     */
    private static final int REPORTING_INTERVAL_MILLISECONDS = 60000;
    private static final long NANOS_PER_MILLI = 1000000L;

    /**
     * Map of MetricEvents keyed by source name.
     */
    private final ConcurrentHashMap<String, MetricEvent> mMetricEventMap =
                    new ConcurrentHashMap<String, MetricEvent>();

    /**
     * Metrics library required entry point to initialize PeriodicMetricReporterImpl.
     */
    private MetricsFactory mMetricsFactory;

    /**
     * The PeriodicMetricReporterImpl from the library. This enables sending the
     * metric events. There can only be one entry per instance.
     */
    private PeriodicMetricReporterImpl mPeriodicMetricReporterImpl;

    public PeriodicMetricsReporter(Context context) {
        // Instantiate the MetricsFactory
        mMetricsFactory = AndroidMetricsFactoryImpl.getInstance(context);
        if (Utils.isSafeLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Initializing metrics factory");
        }
    }

    /**
     * Shutdown this Metrics Reporter by stopping the PeriodicMetricsReporter.
     */
    @Override
    public synchronized void shutdown() {
        if (mPeriodicMetricReporterImpl != null) {
            mPeriodicMetricReporterImpl.shutdown();
            // Nulled so the next recording call creates and starts a fresh reporter.
            // mMetricEventMap is cleared so events of the stopped reporter are not reused.
            mPeriodicMetricReporterImpl = null;
            mMetricEventMap.clear();
        }
    }

    /**
     * Set the MetricFactory instance.
     *
     * @param metricsFactory MetricsFactory instance.
     */
    public void set(MetricsFactory metricsFactory) {
        // Read only when the periodic reporter is created, so it takes effect only before the
        // first recording call or after shutdown.
        mMetricsFactory = metricsFactory;
    }

    /**
     * Get the MetricEvent associated with the given key from mMetricEventMap
     * or create a new one. This underlying library will aggregate the
     * events and send them at 1 minute intervals.
     *
     * @param key Key associated with the MetricEvent
     * @return metricEvent MetricEvent for the given key
     */
    private synchronized MetricEvent getOrCreateMetricEvent(String key) {

        MetricEvent metricEvent;

        // The first key seen becomes the reporter's own source, and its built-in event is stored
        // under that key. Other keys get tracked events below.
        if (mPeriodicMetricReporterImpl == null) {
            // Create the PeriodicMetricReporter
            mPeriodicMetricReporterImpl =
                new PeriodicMetricReporterImpl(mMetricsFactory, Metrics.getAppName(), key);
            // Start recording periodically
            mPeriodicMetricReporterImpl.startRecordingPeriodically(REPORTING_INTERVAL_MILLISECONDS,
                            TimeUnit.MILLISECONDS);
            metricEvent = mPeriodicMetricReporterImpl.getMetricEvent();
            mMetricEventMap.put(key, metricEvent);

        } else {
            metricEvent = mMetricEventMap.get(key);
        }

        if (metricEvent == null)  { // Unique MetricEvent for the key
            metricEvent = mPeriodicMetricReporterImpl.createTrackedMetricEvent(Metrics.getAppName(), key);
            MetricEvent oldMetricEvent = mMetricEventMap.put(key, metricEvent);
            if (oldMetricEvent != null) {
                // Get rid of any potential dangling MetricEvent for this key.
                mPeriodicMetricReporterImpl.stopTrackingMetricEvent(oldMetricEvent);
            }
        }

        return metricEvent;
    }

    @Override
    public void recordTimerMetric(MetricDef metricDef, long startTimeInNano) {
        // A negative start time records nothing.
        if (startTimeInNano >= 0) {
            long durationInNano = System.nanoTime() - startTimeInNano;
            Log.i(TAG, "Recording timer metrics: " + metricDef.mMetricName.toString() + " "
                            + durationInNano / NANOS_PER_MILLI + "ms");
            recordDurationMetric(metricDef, durationInNano);
        }
    }

    @Override
    public void recordDurationMetric(MetricDef metricDef, long durationInNano) {
        // Negative durations are dropped.
        if (durationInNano >= 0) {
            Log.i(TAG, "Recording duration metrics: " + metricDef.mMetricName.toString() + " "
                            + durationInNano / NANOS_PER_MILLI + "ms");
            MetricEvent metricEvent = getOrCreateMetricEvent(metricDef.mSourceName);
            // Whole milliseconds, so 2999999 ns records as 2.
            metricEvent.addTimer(metricDef.mMetricName, durationInNano / NANOS_PER_MILLI);
        }
    }

    @Override
    public void recordCounterMetric(MetricDef metricDef, int repeat) {
        // Zero counts are skipped, but negative counts are still added.
        if (repeat != 0) {
            Log.i(TAG, "Recording counter metrics: " + metricDef.mMetricName.toString() + " " + repeat);
            MetricEvent metricEvent = getOrCreateMetricEvent(metricDef.mSourceName);
            metricEvent.addCounter(metricDef.mMetricName, repeat);
        }

    }

    @Override
    public void recordCounterMetric(MetricDef metricDef) {
        recordCounterMetric(metricDef, 1);
    }

    /**
     * Periodic recording starts with the first recorded metric.
     */
    @Override
    public void start() {
    }

    /**
     * The library reports every REPORTING_INTERVAL_MILLISECONDS on its own.
     */
    @Override
    public void flush() {
    }

}
