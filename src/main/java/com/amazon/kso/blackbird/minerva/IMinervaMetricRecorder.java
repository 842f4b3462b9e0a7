package com.amazon.kso.blackbird.minerva;

/**
 * Interface for recording metrics
 */
public interface IMinervaMetricRecorder {
    /**
     * Emits a counter metric.
     * @param metricDef Description of the metric
     * @param count An integer associated with this metric
     */
    public void counterMetric(MinervaMetricDef metricDef, int count);

    /**
     * Emits a timer metric.
     * @param metricDef Description of the metric
     * @param duration A double associated with this metric
     */
    public void timerMetric(MinervaMetricDef metricDef, double duration);

    /**
     * Shuts the recorder down.
     */
    public void shutdown();
}
