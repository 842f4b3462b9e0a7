package com.amazon.weblab.mobile.model;

/**
 * An enum of trigger results returned from weblab triggers.
 */
public enum MobileWeblabTriggerResult {
    /**
     * Declaration order fixes ordinal(), so reordering changes any ordinal-based value.
     */
    SUCCESSFUL,
    REJECTED_FOR_ALLOCATION_MISMATCH,
    OVERRIDDEN,
    OVERRIDDEN_LOCALLY
}
