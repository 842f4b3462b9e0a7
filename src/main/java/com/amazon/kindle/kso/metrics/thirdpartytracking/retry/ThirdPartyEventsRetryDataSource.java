/*
 * Storage for third-party events awaiting retry. Events can be fetched or deleted by a string and
 * a list of maps, listed in full, or saved with an optional output.
 */
package com.amazon.kindle.kso.metrics.thirdpartytracking.retry;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.List;

public interface ThirdPartyEventsRetryDataSource {
    void deleteThirdPartyEvent(String str, List<ImmutableMap<String, Object>> list);

    ScriptExecutorRetryInput getThirdPartyEvent(String str, List<ImmutableMap<String, Object>> list);

    List<ScriptExecutorRetryInput> getThirdPartyEvents();

    void saveThirdPartyEvent(ScriptExecutorRetryInput scriptExecutorRetryInput, Optional<ScriptExecutorRetryOutput> output);
}
