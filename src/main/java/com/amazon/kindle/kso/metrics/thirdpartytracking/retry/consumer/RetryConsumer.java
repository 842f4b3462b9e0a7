/*
 * Consumer that counts retry requests in total and per script. Unlike the base class, it records
 * no attempt count.
 */
package com.amazon.kindle.kso.metrics.thirdpartytracking.retry.consumer;

import com.amazon.kindle.kso.metrics.common.MetricsRecorder;
import com.amazon.kindle.kso.metrics.common.TimeSource;
import com.amazon.kindle.kso.metrics.thirdpartytracking.retry.ScriptExecutorRetryInput;
import com.amazon.kindle.kso.metrics.thirdpartytracking.retry.ScriptExecutorRetryOutput;

public class RetryConsumer extends ScriptExecutionConsumer {
    private static final String RETRY_REQUESTED_PMET = "ThirdPartyEmissionRetryRequested";

    public RetryConsumer(MetricsRecorder pmetUtil, TimeSource timeSource) {
        super(RETRY_REQUESTED_PMET, pmetUtil);
    }

    @Override
    public void call(ScriptExecutorRetryInput script, ScriptExecutorRetryOutput output) {
        // Same as the base call except that the _Retry attempt count is omitted, so the output is
        // not read here.
        this.pmetUtil.recordCount(this.pmetName, 1);
        this.pmetUtil.record(this.pmetName + SEPARATOR + script.getScriptName());
    }

    @Override
    public void call(Object script, Object output) {
        // Arguments of the wrong types throw ClassCastException.
        call((ScriptExecutorRetryInput) script, (ScriptExecutorRetryOutput) output);
    }
}
