/*
 * Consumer that reports the max-attempts metric through the inherited base call, which records the
 * total, per-script and attempt-count metrics.
 */
package com.amazon.kindle.kso.metrics.thirdpartytracking.retry.consumer;

import com.amazon.kindle.kso.metrics.common.MetricsRecorder;

public class MaxRetriesConsumer extends ScriptExecutionConsumer {
    /**
     * Used as the base name of all three metric keys the inherited call builds.
     */
    private static final String MAX_ATTEMPTS_REACHED_PMET = "ThirdPartyEmissionMaxAttemptsReached";

    public MaxRetriesConsumer(MetricsRecorder pmetUtil) {
        super(MAX_ATTEMPTS_REACHED_PMET, pmetUtil);
    }
}
