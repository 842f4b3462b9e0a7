/*
 * Turns each reported counter or timer value into a metric event and records it through a client
 * built from the Android context for a fixed region. MinervaMetricsUtil creates the event from the
 * definition. The value is then added under the lower-cased metric name, as a long for counters
 * and a double for timers.
 */
package com.amazon.kso.blackbird.minerva;

import android.content.Context;

import com.amazon.kso.blackbird.log.Logger;
import com.amazon.minerva.client.api.AmazonMinerva;
import com.amazon.minerva.client.api.AmazonMinervaClientBuilder;
import com.amazon.minerva.client.api.MetricEvent;

public class MinervaMetricsService implements IMinervaMetricRecorder {

    private static final Logger log = new Logger("bbmetrics.MinervaMetricsService");
    private final AmazonMinerva mAmazonMinerva;

    public MinervaMetricsService(Context context) {
        mAmazonMinerva = AmazonMinervaClientBuilder.standard(context).withRegion("us-east-1").build();
    }

    @Override
    public void counterMetric(MinervaMetricDef minervaMetricDef, int i) {
        // Definitions without a schema id are skipped silently, so they are buffered and reported
        // upstream but never recorded.
        if (minervaMetricDef.getSchemaId() == null) {
            return;
        }
        MetricEvent createMinervaMetricEvent = MinervaMetricsUtil.createMinervaMetricEvent(minervaMetricDef);
        // For example, a count of 7 for a metric named AdShown is stored under the key adshown as
        // 7L.
        createMinervaMetricEvent.addLong(minervaMetricDef.getMetricName().toLowerCase(), Long.valueOf((long) i));
        Logger logger = log;
        logger.debug("counterMetric",
                "recordCount - " + createMinervaMetricEvent.toString() + ":" + i);
        mAmazonMinerva.record(createMinervaMetricEvent);
    }

    @Override
    public void timerMetric(MinervaMetricDef metricDef, double d) {
        if (metricDef.getSchemaId() == null) {
            return;
        }
        MetricEvent createMinervaMetricEvent = MinervaMetricsUtil.createMinervaMetricEvent(metricDef);
        createMinervaMetricEvent.addDouble(metricDef.getMetricName().toLowerCase(), Double.valueOf(d).doubleValue());
        Logger logger = log;
        logger.debug("timerMetric",
                "recordTime - " + createMinervaMetricEvent.toString() + ":" + d);
        mAmazonMinerva.record(createMinervaMetricEvent);
    }

    @Override
    public void shutdown() {
        mAmazonMinerva.shutdown();
    }
}
