/*
 * Immutable value that pairs a retry input with its output and a connectivity flag. equals,
 * hashCode and toString are all built from these same three fields, so two results with equal
 * parts compare equal and hash alike. It can therefore serve as a map key or be compared in tests
 * without further setup.
 */
package com.amazon.kindle.kso.metrics.thirdpartytracking.retry;

import java.beans.ConstructorProperties;

final class ScriptExecutionResult {
    public final boolean isStillConnected;
    public final ScriptExecutorRetryInput input;
    public final ScriptExecutorRetryOutput output;

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ScriptExecutionResult)) {
            return false;
        }
        ScriptExecutionResult other = (ScriptExecutionResult) o;
        ScriptExecutorRetryInput input = getInput();
        ScriptExecutorRetryInput input2 = other.getInput();
        // The comparison is null-safe: two null inputs count as equal, while a null input and a
        // non-null input do not.
        if (input == null ? input2 != null : !input.equals(input2)) {
            return false;
        }
        ScriptExecutorRetryOutput output = getOutput();
        ScriptExecutorRetryOutput output2 = other.getOutput();
        if (output == null ? output2 != null : !output.equals(output2)) {
            return false;
        }
        if (isStillConnected() != other.isStillConnected()) {
            return false;
        }
        return true;
    }

    public final ScriptExecutorRetryInput getInput() {
        return this.input;
    }

    public final ScriptExecutorRetryOutput getOutput() {
        return this.output;
    }

    @Override
    public final int hashCode() {
        // A null input or output contributes 43 in place of its hash.
        int i = 43;
        ScriptExecutorRetryInput input = getInput();
        int hashCode = input == null ? 43 : input.hashCode();
        ScriptExecutorRetryOutput output = getOutput();
        if (output != null) {
            i = output.hashCode();
        }
        // Worked example with a null input, a null output and a connected flag: ((43 + 59) * 59 +
        // 43) * 59 + 79 = 357678. A disconnected flag adds 97 in place of 79.
        return ((((hashCode + 59) * 59) + i) * 59) + (isStillConnected() ? 79 : 97);
    }

    public final boolean isStillConnected() {
        return this.isStillConnected;
    }

    @Override
    public final String toString() {
        return "ScriptExecutionResult(input=" + getInput() + ", output=" + getOutput() + ", isStillConnected=" + isStillConnected() + ")";
    }

    /**
     * ConstructorProperties lets bean-aware tools map the constructor parameters to these property
     * names in this order.
     */
    @ConstructorProperties({"input", "output", "isStillConnected"})
    public ScriptExecutionResult(ScriptExecutorRetryInput input, ScriptExecutorRetryOutput output, boolean isStillConnected) {
        this.input = input;
        this.output = output;
        this.isStillConnected = isStillConnected;
    }
}
