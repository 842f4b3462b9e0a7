/*
 * Counts impression misses: for an impressed placement, each configured test strategy and then the
 * production strategy is asked whether the placement should refresh, and a counter metric tagged
 * with the placement and strategy name is recorded for each strategy that says no. Strategies are
 * looked up by placement name through ArcusUtil. The AdEventRecorder passed in supplies the event
 * timestamps that the strategies consult. No state is kept between calls.
 */
package com.amazon.kso.blackbird.adActivity;

import com.amazon.kso.blackbird.adActivity.placementRefresh.PlacementRefreshStrategy;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.metrics.MetricDef;
import com.amazon.kso.blackbird.metrics.Metrics;
import com.amazon.kso.blackbird.util.ArcusUtil;

/**
 * Manager class to handle Impression loss metric.
 * This class aggregate counting logic to emit metric when we have a placement refresh miss.
 */

public class ImpressionLossMetricManager {

    private static final Logger log = new Logger("kso.ImpressionLossMetricManager");

    private static void countProdPlacementRefreshMiss(String placementName, AdEventRecorder adEventRecorder) {
        PlacementRefreshStrategy strategy = ArcusUtil.getPlacementProdStrategy(placementName);
        // A null production strategy means none is configured for this placement, so nothing is
        // counted for prod.
        if (strategy != null) {
            if (!strategy.shouldPlacementRefresh(adEventRecorder, placementName)) {
                MetricDef metricCounter = BlackbirdMetrics.Blackbird.getMetricWithFields(
                        BlackbirdMetrics.Blackbird.PROD_IMPRESSION_MISS_FROM_DYNAMIC_REFRESH, placementName, strategy.getStrategyName());
                Metrics.getMetrics().recordCounterMetric(metricCounter);
                log.debug("countProdPlacementRefreshMiss", "Prod placement Impression miss has occurred, as we did not cache the ad due to strategy. "
                        + "Metric Incremented for placement:" + placementName + " Strategy: " + strategy.getStrategyName());
            }
        }
    }

    private static void countTestPlacementRefreshMiss(String placementName, AdEventRecorder adEventRecorder) {
        for (PlacementRefreshStrategy strategy : ArcusUtil.getPlacementTestStrategies(placementName)) {
            // Each declining test strategy adds its own counter, so one impression can increment
            // several test metrics as well as at most one prod metric.
            if (strategy != null && !strategy.shouldPlacementRefresh(adEventRecorder, placementName)) {
                MetricDef metricCounter = BlackbirdMetrics.Blackbird.getMetricWithFields(
                        BlackbirdMetrics.Blackbird.TEST_IMPRESSION_MISS_FROM_DYNAMIC_REFRESH, placementName, strategy.getStrategyName());
                Metrics.getMetrics().recordCounterMetric(metricCounter);
                log.debug("countTestPlacementRefreshMiss", "Test placement Impression miss has occurred, as we did not cache the ad due to strategy. "
                        + "Metric Incremented for placement:" + placementName + " Strategy: " + strategy.getStrategyName());
            }
        }
    }

    /**
     * Utility method to emit metric when a placement refresh miss has occurred.
     *
     * @param placementName   the placement that was impressed
     * @param adEventRecorder recorder holding the placement event timestamps
     */
    public static void countPlacementRefreshMiss(String placementName, AdEventRecorder adEventRecorder) {
        // Test strategies are counted before the prod strategy, and both are judged against the
        // same recorder.
        countTestPlacementRefreshMiss(placementName, adEventRecorder);
        countProdPlacementRefreshMiss(placementName, adEventRecorder);
    }


}
