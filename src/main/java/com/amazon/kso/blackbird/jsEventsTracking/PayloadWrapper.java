/*
 * Read-only holder for retry settings passed as JSON. The constructor takes wait_time_ms,
 * num_tries and retry_until by name, and the annotated getters write the same three names back, so
 * a payload round-trips without renaming. The m-prefixed field names never appear in the JSON.
 */
package com.amazon.kso.blackbird.jsEventsTracking;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A wrapper for retry settings.
 */
public class PayloadWrapper {

    private static final String PROP_NUM_TRIES = "num_tries";
    private static final String PROP_RETRY_UNTIL = "retry_until";
    private static final String PROP_WAIT_TIME_MS = "wait_time_ms";

    private int mWaitTimeMs;
    private int mNumTries;
    private long mRetryUntil;

    public PayloadWrapper(@JsonProperty(PROP_WAIT_TIME_MS) int waitTimeMs, @JsonProperty(PROP_NUM_TRIES) int numTries, @JsonProperty(PROP_RETRY_UNTIL) long retryUntil) {
        mWaitTimeMs = waitTimeMs;
        mNumTries = numTries;
        mRetryUntil = retryUntil;
    }

    @JsonProperty(PROP_NUM_TRIES)
    public int getNumTries(){
        return this.mNumTries;
    }

    @JsonProperty(PROP_RETRY_UNTIL)
    public long getRetryUntil(){
        return this.mRetryUntil;
    }

    @JsonProperty(PROP_WAIT_TIME_MS)
    public int getWaitTimeMs(){
        return this.mWaitTimeMs;
    }
}
