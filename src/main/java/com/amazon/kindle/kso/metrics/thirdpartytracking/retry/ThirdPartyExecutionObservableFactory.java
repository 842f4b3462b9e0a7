package com.amazon.kindle.kso.metrics.thirdpartytracking.retry;

import b.c.a.f;
import b.d_2;
import b.g.a_2;

import com.amazon.kindle.kso.metrics.MetricsRetry;
import com.amazon.kindle.kso.metrics.c.MetricsRecorder;
import com.google.common.b.al;

import java.util.List;

public class ThirdPartyExecutionObservableFactory {
    private final ThirdPartyScriptExecutionWrapperTransformer executeScriptWithRetry;
    private final MetricsRecorder pmetUtil;
    private final ThirdPartyFinalResultProcessingTransformer processResult;

    public ThirdPartyExecutionObservableFactory(ThirdPartyScriptExecutionWrapperTransformer executeScriptWithRetry, ThirdPartyFinalResultProcessingTransformer processResult, MetricsRecorder pmetUtil) {
        this.executeScriptWithRetry = executeScriptWithRetry;
        this.processResult = processResult;
        this.pmetUtil = pmetUtil;
    }

    /**
     * Wraps one input in a list so single and batch runs share the same pipeline.
     */
    public d_2<ScriptExecutorRetryOutput> executeScriptWithRetry(ScriptExecutorRetryInput input, String pmetName) {
        return executeScriptsWithRetry(al.a(input), pmetName);
    }

    public d_2<ScriptExecutorRetryOutput> executeScriptsWithRetry(List<ScriptExecutorRetryInput> inputs, String pmetName) {
        // The order matters: each input runs through the execution transformer before
        // processResult, and the retry handler is attached last, so it covers both steps.
        return d_2.a(new f(inputs)).b().a(executeScriptWithRetry).a(a_2.b()).a(processResult).e(MetricsRetry.retryHandler(pmetUtil, pmetName));
    }
}
