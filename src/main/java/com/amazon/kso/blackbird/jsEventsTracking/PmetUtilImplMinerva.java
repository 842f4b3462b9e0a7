/*
 * Fulfils the same MetricsRecorder contract as PmetUtilImpl but is backed by the Minerva reporter.
 * On each call, a metric name is parsed as a delimited string into a MinervaMetricDef, then
 * recorded as a counter or a timer. A synchronized, lazily created singleton wraps
 * MinervaMetrics.getMetrics(). An exception becomes one Error counter, with the flow name as its
 * UNIQUE_FLOW dimension.
 */
package com.amazon.kso.blackbird.jsEventsTracking;

import com.amazon.kindle.kso.metrics.common.MetricsRecorder;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.minerva.IMinervaMetricsReporter;
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetricDef;
import com.amazon.kso.blackbird.minerva.MinervaMetricDimensions;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;
import com.amazon.kso.blackbird.util.Utils;

import java.util.HashMap;

public class PmetUtilImplMinerva implements MetricsRecorder {
    protected final IMinervaMetricsReporter metricsReporter;
    private static final Logger log = new Logger("kso." + PmetUtilImplMinerva.class.getSimpleName());
    /**
     * Built only by getInstance, because the constructor is private.
     */
    private static PmetUtilImplMinerva instance;

    private PmetUtilImplMinerva(IMinervaMetricsReporter metricsReporter) {
        this.metricsReporter = metricsReporter;
    }

    public static synchronized PmetUtilImplMinerva getInstance() {
        if (instance == null) {
            instance = new PmetUtilImplMinerva(MinervaMetrics.getMetrics());
        }
        return instance;
    }

    /**
     * Parses the full delimited name on every call; nothing is cached here, unlike the cache
     * lookup in PmetUtilImpl.
     */
    private static MinervaMetricDef getMinervaMetric(String metricFullName) {
        return MinervaBlackbirdMetrics.getMetricDefFromDelimitedString(metricFullName);
    }

    /**
     * Counting metric.
     */
    @Override
    public void record(String metricName) {
        this.metricsReporter.recordCounterMetric(getMinervaMetric(metricName));
    }

    /**
     * Counting metric.
     */
    @Override
    public void recordCount(String metricName, long count) {
        // The count is narrowed to int, keeping only the low 32 bits, so 4294967297 is recorded as
        // 1.
        this.metricsReporter.recordCounterMetric(getMinervaMetric(metricName), (int)count);
    }

    @Override
    public void recordException(Throwable throwable, String uniqueFlowName) {
        // Exactly one counter is recorded, tagged with the flow, whereas PmetUtilImpl may emit
        // several expanded metrics.
        MinervaMetricDef minervaMetricDef = MinervaBlackbirdMetrics.getMetricsWithDimensions(MinervaBlackbirdMetrics.Error.getMetricDef(),
                new HashMap<MinervaMetricDimensions, Object>() {{
                    // Inside the anonymous HashMap subclass, this refers to the map itself;
                    // uniqueFlowName is captured from the enclosing method.
                    this.put(MinervaMetricDimensions.UNIQUE_FLOW, uniqueFlowName);
                }});

        this.metricsReporter.recordCounterMetric(minervaMetricDef);
        // Only the throwable's simple class name is logged; by this point the counter has already
        // been recorded, so a null throwable would fail only after the metric was sent.
        log.debug("recordException", "throwableType=" + Utils.getSimpleNameFromClassName(throwable.getClass().getName()) + ", uniqueFlowName=" + uniqueFlowName);
    }

    /**
     * Timing metric, in ms.
     */
    public void recordTime(String metricName, long timeInms) {
        // The time is passed through unchanged, in milliseconds.
        this.metricsReporter.recordTimerMetric(getMinervaMetric(metricName), timeInms);
    }

}
