/*
 * Records the outcome and latency of one get-ad request as a counter and a timer, each emitted
 * twice. The first goes to MinervaMetrics with placement, client id, ad role and result code as
 * dimensions. The second goes to the legacy Metrics client with the view id added as the first
 * field. emitGetAdMetrics picks the outcome: an explicit GetAdResult wins, then a null or empty
 * eligible list means NO_AD_FOUND, and otherwise each non-null eligible ad is recorded as
 * AD_RETURNED under its own role. The private builders only assemble metric definitions, and they
 * all turn a null role into an empty string.
 */
package com.amazon.kso.blackbird.metrics;

import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetricDef;
import com.amazon.kso.blackbird.minerva.MinervaMetricDimensions;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;
import com.amazon.kso.blackbird.service.ads.AdRole;
import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.amazon.minerva.client.api.Predefined;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class GetAdMetricsUtil {

    /**
     * requestedSlotId is recorded under the client-id dimension. The same getAdLatencyMs value
     * goes into every timer written by one call.
     */
    public static void emitGetAdMetrics(String placementName, String requestedSlotId, long getAdLatencyMs,
            List<BlackbirdAd> eligibleAds, GetAdResult getAdResult, String viewId) {

        // A non-null result takes priority even when eligible ads exist and is recorded with a
        // blank role. For example, BAD_REQUEST with two eligible ads yields one counter and one
        // timer per client, not two.
        if (getAdResult != null) {
            MinervaMetrics.getMetrics().recordCounterMetric(getGetAdAttemptMetric(placementName, requestedSlotId, null, getAdResult));
            MinervaMetrics.getMetrics().recordTimerMetric(
                    getGetAdLatencyMetric(placementName, requestedSlotId, null, getAdResult), getAdLatencyMs);
            Metrics.getMetrics().recordCounterMetric(
                    getLegacyGetAdAttemptMetric(viewId, placementName, requestedSlotId, null, getAdResult));
            Metrics.getMetrics().recordTimerMetric(
                    getLegacyGetAdLatencyMetric(viewId, placementName, requestedSlotId, null, getAdResult), getAdLatencyMs);
        } else if (eligibleAds == null || eligibleAds.size() == 0) {
            // Null and empty lists are treated alike: one NO_AD_FOUND counter and one timer per
            // client, with a blank role.
            MinervaMetrics.getMetrics().recordCounterMetric(getGetAdAttemptMetric(placementName, requestedSlotId, null, GetAdResult.NO_AD_FOUND));
            MinervaMetrics.getMetrics().recordTimerMetric(getGetAdLatencyMetric(placementName, requestedSlotId, null, GetAdResult.NO_AD_FOUND), getAdLatencyMs);
            Metrics.getMetrics().recordCounterMetric(getLegacyGetAdAttemptMetric(viewId, placementName, requestedSlotId, null, GetAdResult.NO_AD_FOUND));
            Metrics.getMetrics().recordTimerMetric(
                    getLegacyGetAdLatencyMetric(viewId, placementName, requestedSlotId, null, GetAdResult.NO_AD_FOUND), getAdLatencyMs);
        } else {
            // Each non-null ad adds its own counter and timer per client, so three ads give three
            // AD_RETURNED counts and three identical latency samples. A list that holds only nulls
            // records nothing at all.
            for (BlackbirdAd ad : eligibleAds) {
                if (ad != null) {
                    MinervaMetrics.getMetrics().recordCounterMetric(getGetAdAttemptMetric(placementName, requestedSlotId, ad.getAdRole(), GetAdResult.AD_RETURNED));
                    MinervaMetrics.getMetrics().recordTimerMetric(getGetAdLatencyMetric(placementName, requestedSlotId, ad.getAdRole(), GetAdResult.AD_RETURNED), getAdLatencyMs);
                    Metrics.getMetrics().recordCounterMetric(
                            getLegacyGetAdAttemptMetric(
                                    viewId, placementName, requestedSlotId,
                                    ad.getAdRole(), GetAdResult.AD_RETURNED
                            )
                    );
                    Metrics.getMetrics().recordTimerMetric(
                            getLegacyGetAdLatencyMetric(
                                    viewId, placementName, requestedSlotId,
                                    ad.getAdRole(), GetAdResult.AD_RETURNED
                            ), getAdLatencyMs
                    );
                }
            }
        }
    }

    /**
     * Builds the GetAdAttempt definition. getCode is called on the result without a check, and
     * callers in this class always pass a non-null result.
     */
    private static MinervaMetricDef getGetAdAttemptMetric(String placementName, String clientId, AdRole adRole,
            GetAdResult getAdResult) {
        final String adRoleStr = adRole == null ? "" : adRole.getStr();
        return MinervaBlackbirdMetrics.getMetricsWithDimensions(
                MinervaBlackbirdMetrics.GetAdAttempt.getMetricDef(),
                new HashMap<MinervaMetricDimensions, Object>() {{
                    put(MinervaMetricDimensions.PLACEMENT_NAME, placementName);
                    put(MinervaMetricDimensions.CLIENT_ID, clientId);
                    put(MinervaMetricDimensions.AD_ROLE, adRoleStr);
                    put(MinervaMetricDimensions.GET_AD_RESULT_CODE, getAdResult.getCode());
                }},
                new HashSet<Predefined>(){
                    {
                        add(Predefined.MARKETPLACE_ID);
                        add(Predefined.COUNTRY_OF_RESIDENCE);
                    }
                }
        );
    }

    /**
     * Carries the same dimensions as the attempt metric on the GetAdLatency definition, so counts
     * and latencies can be split the same way.
     */
    private static MinervaMetricDef getGetAdLatencyMetric(String placementName, String clientId, AdRole adRole,
            GetAdResult getAdResult) {
        final String adRoleStr = adRole == null ? "" : adRole.getStr();
        return MinervaBlackbirdMetrics.getMetricsWithDimensions(
                MinervaBlackbirdMetrics.GetAdLatency.getMetricDef(),
                new HashMap<MinervaMetricDimensions, Object>() {{
                    put(MinervaMetricDimensions.PLACEMENT_NAME, placementName);
                    put(MinervaMetricDimensions.CLIENT_ID, clientId);
                    put(MinervaMetricDimensions.AD_ROLE, adRoleStr);
                    put(MinervaMetricDimensions.GET_AD_RESULT_CODE, getAdResult.getCode());
                }},
                new HashSet<Predefined>(){
                    {
                        add(Predefined.MARKETPLACE_ID);
                        add(Predefined.COUNTRY_OF_RESIDENCE);
                    }
                }
        );
    }

    /**
     * The legacy fields are positional, in this order: view id, placement, client id, role string,
     * result code.
     */
    private static MetricDef getLegacyGetAdAttemptMetric(String viewId, String placementName, String clientId,
            AdRole adRole, GetAdResult getAdResult) {
        final String adRoleStr = adRole == null ? "" : adRole.getStr();
        return BlackbirdMetrics.Blackbird.getMetricWithFields(
                BlackbirdMetrics.Blackbird.GetAdAttempt,
                viewId, placementName, clientId, adRoleStr, getAdResult.getCode()
        );
    }

    /**
     * Uses the same field order as the legacy attempt metric, so both can be grouped alike.
     */
    private static MetricDef getLegacyGetAdLatencyMetric(String viewId, String placementName, String clientId,
            AdRole adRole, GetAdResult getAdResult) {
        final String adRoleStr = adRole == null ? "" : adRole.getStr();
        return BlackbirdMetrics.Blackbird.getMetricWithFields(
                BlackbirdMetrics.Blackbird.GetAdLatency,
                viewId, placementName, clientId, adRoleStr, getAdResult.getCode()
        );
    }

}
