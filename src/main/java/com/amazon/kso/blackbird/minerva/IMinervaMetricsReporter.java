package com.amazon.kso.blackbird.minerva;

import java.util.Collection;

/**
 * Interface for interacting with Minerva metrics
 */
public interface IMinervaMetricsReporter {

    /**
     * Starts measuring data.
     */
    void start();

    /**
     * Queues a counter metric for count 1.
     * @param metricNeeded The metric definition
     */
    void recordCounterMetric(MinervaMetricDef metricNeeded);

    /**
     * Queues a counter metric with the given count.
     */
    void recordCounterMetric(MinervaMetricDef metric, int count);

    /**
     * Queues counter metrics for a list of metrics for a count of 1.
     * @param metricsNeeded List of metrics and dimensions
     */
    void recordCounterMetrics(Collection<MinervaMetricDef> metricsNeeded);

    /**
     * Queues counter metrics for a list of metrics with a given count.
     * @param metricsNeeded List of metrics and dimensions
     * @param count Number of events to record
     */
    void recordCounterMetrics(Collection<MinervaMetricDef> metricsNeeded, int count);

    /**
     * Queues timer metrics for a given time.
     * @param metricsNeeded List of metrics and dimensions
     * @param milliTime The time spent in milliseconds
     */
    void recordTimerMetrics(Collection<MinervaMetricDef> metricsNeeded, long milliTime);

    /**
     * Queues a timer metric for a given time.
     * @param metricsNeeded The metric and dimensions
     * @param milliTime The time spent in milliseconds
     */
    void recordTimerMetric(MinervaMetricDef metricsNeeded, long milliTime);

    /**
     * Queues duration for metrics
     * @param metricsNeeded The metrics
     * @param duration The time spent in milliseconds
     */
    void recordDurationMetrics(Collection<MinervaMetricDef> metricsNeeded, long duration);

    /**
     * Queues a duration metric
     * @param metricNeeded The metric definition
     * @param duration Time spent
     */
    void recordDurationMetric(MinervaMetricDef metricNeeded, long duration);

    /**
     * Flush metrics
     */
    void flush();

    /**
     * Shuts the reporter down.
     */
    void shutdown();
}
