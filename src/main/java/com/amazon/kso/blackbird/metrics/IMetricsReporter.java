package com.amazon.kso.blackbird.metrics;

/**
 * interface for metrics reporters
 */
public interface IMetricsReporter {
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
     * cause the reporter to shutdown
     */
    void shutdown();

}
