package com.amazon.kindle.kso.metrics.thirdpartytracking;

import java.util.List;

/**
 * Keeps the script runs that are to be tried again.
 */
public interface ThirdPartyEventsDataSource {
    List<ScriptExecutorInput> getThirdPartyEvents();

    /**
     * Stores the run with the given payload in place of its own.
     */
    void saveThirdPartyEvents(ScriptExecutorInput scriptExecutorInput, String payload, long enqueueTime);
}
