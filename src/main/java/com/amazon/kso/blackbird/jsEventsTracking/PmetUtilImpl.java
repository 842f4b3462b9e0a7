/*
 * Adapts the MetricsRecorder interface to the Blackbird metrics reporter. Metric names are
 * resolved to MetricDef objects through the BlackbirdMetrics cache and then sent as counters or
 * timers. A lazily created, synchronized singleton wraps Metrics.getMetrics(). Exceptions are
 * counted under the Error metric, expanded with the flow name rather than the throwable type.
 */
package com.amazon.kso.blackbird.jsEventsTracking;

import com.amazon.kindle.kso.metrics.common.MetricsRecorder;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.metrics.IMetricsReporter;
import com.amazon.kso.blackbird.metrics.MetricDef;
import com.amazon.kso.blackbird.metrics.Metrics;
import com.amazon.kso.blackbird.util.Utils;

import java.util.List;

public class PmetUtilImpl implements MetricsRecorder {
    protected final IMetricsReporter metricsReporter;
    private static final Logger log = new Logger("kso." + PmetUtilImpl.class.getSimpleName());
    private static final String METRICS_ERROR_PREFIX = "Error";
    /**
     * Created once by getInstance and shared; the synchronized getter keeps two concurrent first
     * callers from building two instances.
     */
    private static PmetUtilImpl instance;

    private static MetricDef createCompositeMetric(String metricName) {
        return BlackbirdMetrics.Blackbird.getMetricDefFromCache(metricName);
    }

    /**
     * Protected and deprecated; getInstance is the path that builds the shared instance, with
     * Metrics.getMetrics() as its reporter.
     */
    @Deprecated
    protected PmetUtilImpl(IMetricsReporter metricsReporter) {
        this.metricsReporter = metricsReporter;
    }

    public static synchronized PmetUtilImpl getInstance() {
        if (instance == null) {
            instance = new PmetUtilImpl(Metrics.getMetrics());
        }
        return instance;
    }

    /**
     * Counting metric.
     */
    @Override
    public void record(String metricName)
    {
        this.metricsReporter.recordCounterMetric(PmetUtilImpl.createCompositeMetric(metricName));
    }

    /**
     * Counting metric.
     */
    @Override
    public void recordCount(String metricName, long count) {
        // The count is narrowed to int, which keeps only the low 32 bits: for example, 4294967297
        // arrives as 1.
        this.metricsReporter.recordCounterMetric(PmetUtilImpl.createCompositeMetric(metricName), (int)count);
    }

    @Override
    public void recordException(Throwable throwable, String uniqueFlowName) {
        // The cached Error metric is expanded with the flow name into a list of definitions, and
        // each one gets a single counter increment; the throwable's type reaches only the debug
        // log.
        List<MetricDef> blackbirdMetrics = BlackbirdMetrics.Blackbird.getMetricsWithFields(
                BlackbirdMetrics.Blackbird.getMetricDefFromCache(METRICS_ERROR_PREFIX),
                uniqueFlowName);

        for (MetricDef metric : blackbirdMetrics) {
            this.metricsReporter.recordCounterMetric(metric);
        }
        log.debug("recordException", "throwableType=" + Utils.getSimpleNameFromClassName(throwable.getClass().getName()) + ", uniqueFlowName=" + uniqueFlowName);
    }

    /**
     * Timing metric, in ms.
     */

    public void recordTime(String metricName, long timeInms) {
        this.metricsReporter.recordTimerMetric(PmetUtilImpl.createCompositeMetric(metricName), timeInms);
    }

}
