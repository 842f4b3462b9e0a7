package com.amazon.kindle.kso.metrics.thirdpartytracking.retry;

import com.google.common.b.am;
import com.google.common.base.i;

import java.util.List;

/**
 * Stores retry inputs between runs; lookup and delete take a string key plus a list of event maps.
 */
public interface ThirdPartyEventsRetryDataSource {
    void deleteThirdPartyEvent(String str, List<am<String, Object>> list);

    ScriptExecutorRetryInput getThirdPartyEvent(String str, List<am<String, Object>> list);

    List<ScriptExecutorRetryInput> getThirdPartyEvents();

    void saveThirdPartyEvent(ScriptExecutorRetryInput scriptExecutorRetryInput, i<ScriptExecutorRetryOutput> output);
}
