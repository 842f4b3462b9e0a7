/*
 * Outcome states of a retried script execution, each carrying a lowercase wire name.
 */
package com.amazon.kindle.kso.metrics.thirdpartytracking.retry;

import java.beans.ConstructorProperties;

public enum ScriptExecutorRetryOutputStatus {
    SUCCESS("success"),
    IGNORE("ignore"),
    RETRY("retry"),
    MAX_ATTEMPTS("max_tries");
    
    private String name;

    @ConstructorProperties({"name"})
    private ScriptExecutorRetryOutputStatus(String name) {
        this.name = name;
    }

    public static ScriptExecutorRetryOutputStatus fromString(String name) {
        ScriptExecutorRetryOutputStatus[] statuses = values();
        for (int i = 0; i < statuses.length; i++) {
            // Matches on the wire name, ignoring case, never on the constant name. "MAX_TRIES"
            // finds MAX_ATTEMPTS, but "max_attempts" or a null name falls through to null.
            if (statuses[i].name.equalsIgnoreCase(name)) {
                return statuses[i];
            }
        }
        return null;
    }

    public final String getName() {
        return this.name;
    }

    public final boolean isTerminalStatus() {
        // RETRY is the only non-terminal status.
        return this != RETRY;
    }
}
