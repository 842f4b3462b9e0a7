package com.amazon.kso.blackbird.metrics;

import java.util.Collection;

/**
 * interface for metrics reporters
 */
public interface IMetricsReporter {
    /**
     * Starts measuring data.
     */
    void start();

    /**
     * writes to the timer metric
     * @param metrics Metrics to log the value
     * @param startTimeNano System Nanotime value when the duration began.
     */
    void recordTimerMetric(MetricDef metrics, long startTimeNano);
    /**
     * writes to the duration metric
     * @param metrics Metrics to log the value
     * @param durationNano Positive value to write
     */
    void recordDurationMetric(MetricDef metrics, long durationNano);
    /**
     * Reports a single instance of a counter
     * @param metrics Metrics to log the single value
     */
    void recordCounterMetric(MetricDef metrics);
    /**
     * writes to the counter metric
     * @param metrics Metrics to log the value
     * @param count count to add
     */
    void recordCounterMetric(MetricDef metrics, int count);
    /**
     * Reports a single instance of each counter
     * @param metrics Metrics to log the single value
     */
    default void recordCounterMetrics(Collection<MetricDef> metrics) {
        recordCounterMetrics(metrics, 1);
    }
    /**
     * writes to each counter metric
     * @param metrics Metrics to log the value
     * @param count count to add
     */
    default void recordCounterMetrics(Collection<MetricDef> metrics, int count) {
        for (MetricDef metric : metrics) {
            recordCounterMetric(metric, count);
        }
    }
    /**
     * writes to each timer metric
     * @param metrics Metrics to log the value
     * @param startTimeNano System Nanotime value when the duration began.
     */
    default void recordTimerMetrics(Collection<MetricDef> metrics, long startTimeNano) {
        for (MetricDef metric : metrics) {
            recordTimerMetric(metric, startTimeNano);
        }
    }
    /**
     * writes to each duration metric
     * @param metrics Metrics to log the value
     * @param durationNano Positive value to write
     */
    default void recordDurationMetrics(Collection<MetricDef> metrics, long durationNano) {
        for (MetricDef metric : metrics) {
            recordDurationMetric(metric, durationNano);
        }
    }

    /**
     * reports the metrics recorded so far
     */
    void flush();

    /**
     * cause the reporter to shutdown
     */
    void shutdown();

}
