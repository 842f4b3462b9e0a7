package com.amazon.kso.blackbird.metrics;

/**
 * This is the interface for reporting metrics. This allows the UI side of blackbird to write and
 * process batched metrics in order to reduce processing overhead for functions that get called more
 * often than the batching period.
 */
public interface IMetricRecorder {
    /**
     * timeMs is in milliseconds. MetricDataManager passes each recorded duration separately.
     */
    void timerMetric(MetricDef def, double timeMs);
    /**
     * From MetricDataManager, value is the nonzero total added since the previous report.
     */
    void counterMetric(MetricDef def, int value);
}
