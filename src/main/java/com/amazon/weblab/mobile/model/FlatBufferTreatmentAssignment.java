/*
 * Adapts a FlatBuffers Assignment record to the TreatmentAssignment API by passing each getter
 * through to the wrapped record on every call, converting its second-based timestamps to
 * milliseconds.
 */
package com.amazon.weblab.mobile.model;

import com.amazon.weblab.mobile.model.flatbuffer.Assignment;

/**
 * This is the implementation of the Treatment Assignment for a weblab read with a Flat Buffer parser
 */
public class FlatBufferTreatmentAssignment extends TreatmentAssignment {

    private final Assignment mAssignment;

    public FlatBufferTreatmentAssignment(Assignment assignment) {
        super(assignment.name());
        this.mAssignment = assignment;
    }

    @Override
    public boolean canTrigger() {
        return this.mAssignment.canTrigger();
    }

    @Override
    public Long getDateModified() {
        // The seconds field is a long, so the product is computed in long arithmetic; for example
        // 1500 seconds gives 1500000 ms, and an absent field reads as 0.
        return mAssignment.cacheInsertionSecs() * 1000;
    }

    @Override
    public long getKeepInCacheDateInMillis() {
        // Reads the same field as getDateModified, so the two values always match.
        return mAssignment.cacheInsertionSecs() * 1000;
    }

    @Override
    public Long getSuggestedExpiration() {
        return mAssignment.expirationSecs() * 1000;
    }

    @Override
    public String getTreatment() {
        return mAssignment.treatment();
    }

    @Override
    public String getVersion() {
        return mAssignment.version();
    }

    @Override
    public boolean isLocked() {
        return mAssignment.isLocked();
    }
}
