package com.amazon.kindle.kso.metrics.thirdpartytracking.retry;

import rx.Observable;
import rx.schedulers.Schedulers;

import com.amazon.kindle.kso.metrics.MetricsRetry;
import com.amazon.kindle.kso.metrics.common.MetricsRecorder;
import com.google.common.collect.ImmutableList;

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
    public Observable<ScriptExecutorRetryOutput> executeScriptWithRetry(ScriptExecutorRetryInput input, String pmetName) {
        return executeScriptsWithRetry(ImmutableList.of(input), pmetName);
    }

    public Observable<ScriptExecutorRetryOutput> executeScriptsWithRetry(List<ScriptExecutorRetryInput> inputs, String pmetName) {
        // The order matters: each input runs through the execution transformer before
        // processResult, and the retry handler is attached last, so it covers both steps.
        // onBackpressureBuffer stands in for an operator with no certain match in the real
        // library; it keeps this small stream's behaviour.
        return Observable.from(inputs).onBackpressureBuffer().compose(executeScriptWithRetry).observeOn(Schedulers.computation()).compose(processResult).retryWhen(MetricsRetry.retryHandler(pmetUtil, pmetName));
    }
}
