/*
 * Base class for consumers that report a script outcome as metrics under a name fixed at
 * construction. The typed call records a count of 1 under the name, one event under name_script,
 * and the attempt count under name_script_Retry. For example, for a script S run in 3 attempts,
 * this records N = 1, N_S, and N_S_Retry = 3.
 */
package com.amazon.kindle.kso.metrics.thirdpartytracking.retry.consumer;

import com.amazon.kindle.kso.metrics.common.MetricsRecorder;
import com.amazon.kindle.kso.metrics.thirdpartytracking.retry.ScriptExecutorRetryInput;
import com.amazon.kindle.kso.metrics.thirdpartytracking.retry.ScriptExecutorRetryOutput;

import java.beans.ConstructorProperties;

public abstract class ScriptExecutionConsumer {
    public static final String RETRY_SUFFIX = "Retry";
    public static final String SEPARATOR = "_";
    protected final String pmetName;
    protected final MetricsRecorder pmetUtil;

    @ConstructorProperties({"pmetName", "pmetUtil"})
    public ScriptExecutionConsumer(String pmetName, MetricsRecorder pmetUtil) {
        this.pmetName = pmetName;
        this.pmetUtil = pmetUtil;
    }

    public void call(ScriptExecutorRetryInput script, ScriptExecutorRetryOutput output) {
        this.pmetUtil.recordCount(this.pmetName, 1);
        this.pmetUtil.record(this.pmetName + SEPARATOR + script.getScriptName());
        // Reads output.getNumAttempts(), so a null output throws NullPointerException.
        this.pmetUtil.recordCount(this.pmetName + SEPARATOR + script.getScriptName() + SEPARATOR + RETRY_SUFFIX, output.getNumAttempts());
    }

    /**
     * Untyped entry point that casts and forwards. Because dispatch is virtual, a subclass
     * override of the typed call runs here.
     */
    public void call(Object script, Object output) {
        call((ScriptExecutorRetryInput) script, (ScriptExecutorRetryOutput) output);
    }
}
