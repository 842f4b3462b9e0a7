/*
 * Wraps another IMetricsReporter and forwards every call to it unchanged; the four single-metric
 * recording calls also print a debug line when Utils.isSafeLoggable allows the tag. The
 * list-taking default methods are not overridden, so they reach the wrapped reporter through this
 * class's overrides and log each element.
 */
package com.amazon.kso.blackbird.metrics;

import android.util.Log;

import com.amazon.kso.blackbird.util.Utils;

/**
 * A wrapper implementation for IMetricsReporter that also logs metrics values. This wrapper is not
 * intended to be used in production code.
 */
public class LoggedMetricsReporter implements IMetricsReporter {
    public static final String TAG = "RecordMetric";

    private final IMetricsReporter inner;

    public LoggedMetricsReporter(IMetricsReporter inner) {
        this.inner = inner;
    }


    @Override
    public void recordTimerMetric(MetricDef def, long startTimeNano) {
        if (Utils.isSafeLoggable(TAG, Log.DEBUG)) {
            // The elapsed time is measured here only for the log line; the wrapped reporter gets
            // the original start time and measures its own. 2,500,000 ns prints as 2.500ms.
            final long dur = System.nanoTime() - startTimeNano;
            Log.d(TAG, String.format("Time %1$s %2$s %3$.3fms", def.mSourceName, def.mMetricName, dur / 1e6f));
        }
        inner.recordTimerMetric(def, startTimeNano);
    }

    @Override
    public void recordDurationMetric(MetricDef def, long durationNano) {
        if (Utils.isSafeLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, String.format("Duration %1$s %2$s %3$.3fms", def.mSourceName, def.mMetricName, durationNano / 1e6f));
        }
        inner.recordDurationMetric(def, durationNano);
    }

    @Override
    public void recordCounterMetric(MetricDef def, int count) {
        if (Utils.isSafeLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, String.format("Add %1$s %2$s +%3$d", def.mSourceName, def.mMetricName, count));
        }
        inner.recordCounterMetric(def, count);
    }

    @Override
    public void recordCounterMetric(MetricDef def) {
        if (Utils.isSafeLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, String.format("Increment %1$s %2$s", def.mSourceName, def.mMetricName));
        }
        // Forwarded as the one-argument call rather than as a count of 1, so the wrapped
        // reporter's own handling of that call applies.
        inner.recordCounterMetric(def);
    }

    @Override
    public void start() {
        inner.start();
    }

    @Override
    public void flush() {
        inner.flush();
    }

    @Override
    public void shutdown() {
        inner.shutdown();
    }

}
