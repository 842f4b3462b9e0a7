package com.amazon.weblab.mobile.metrics;

/**
 * Records metrics of the weblab client.
 */
public interface IMobileWeblabMetricClient {

    /**
     * @param metric   the metric
     * @param value    the measured time, in the unit the caller took it in
     * @param flushNow whether pending metrics are flushed at once
     */
    void recordTimer(Metrics metric, long value, boolean flushNow);
}
