// Stand-in for the PMET metrics factory: records metric events.
package com.amazon.client.metrics;

public interface MetricsFactory {
    void record(MetricEvent event);
}
