/*
 * Metrics sink for single events, counts, and exceptions tagged with a flow name.
 */
package com.amazon.kindle.kso.metrics.common;

public interface MetricsRecorder {
    void record(String metricName);

    void recordCount(String metricName, long count);

    void recordException(Throwable throwable, String uniqueFlowName);
}
