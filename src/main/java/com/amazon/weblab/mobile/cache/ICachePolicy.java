package com.amazon.weblab.mobile.cache;

import com.amazon.weblab.mobile.model.TreatmentAssignment;

/**
 * Decides whether a cached assignment may still be served.
 */
public interface ICachePolicy {

    /**
     * TTL: a fetched assignment is valid for the configured time; NO_EXPIRATION: always valid.
     */
    enum Type {
        TTL,
        NO_EXPIRATION
    }

    /**
     * Returns false for an expired assignment, after asking the listener to refresh it.
     */
    boolean isValid(TreatmentAssignment assignment);

    void setListener(ICacheRefresher listener);
}
