package com.amazon.kindle.kso.metrics.c;

/**
 * Metric sink; callers build the full metric names passed in.
 */
public interface MetricsRecorder {
    void record(String str);

    void recordCount(String str, long j);

    void recordException(Throwable th, String str);
}
