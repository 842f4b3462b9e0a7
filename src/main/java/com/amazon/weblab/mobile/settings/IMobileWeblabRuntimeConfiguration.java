package com.amazon.weblab.mobile.settings;

import com.amazon.weblab.mobile.cache.ICachePolicy;

/**
 * How a client runs: where it keeps its cache, how long entries stay valid, what it does at start.
 */
public interface IMobileWeblabRuntimeConfiguration {

    ICachePolicy.Type getCachePolicy();

    String getDirectory();

    MobileWeblabServiceEndpoint getEndpoint();

    int getMaxDegreeOfParallelism();

    /**
     * Milliseconds a fetched treatment stays valid under the TTL cache policy.
     */
    long getTtl();

    boolean isCleanUpAtInitEnabled();

    boolean isUpdateAtInitEnabled();
}
