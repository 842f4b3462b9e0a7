package com.amazon.kindle.kso.metrics.thirdpartytracking;

import lombok.Value;

/**
 * One run of a reporting script: the script, the events it reports, the retry payload
 * ({"wait_time_ms", "num_tries", "retry_until"}) and where the event stands in its attempts.
 */
@Value
public class ScriptExecutorInput {
    String scriptName;
    String scriptContents;
    String eventsJson;
    String payload;
    boolean firstAttempt;
    long enqueueTime;
    int attemptsCount;
}
