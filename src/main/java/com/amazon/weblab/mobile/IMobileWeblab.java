package com.amazon.weblab.mobile;

/**
 * The treatment of one weblab as the client holds it.
 */
public interface IMobileWeblab {

    /**
     * Returns the treatment without telling the service.
     */
    String getTreatmentAssignment();

    /**
     * Returns the treatment and records a trigger for it in the background.
     */
    IMobileWeblabTreatmentAndTriggerResult getTreatmentAndRecordTrigger();
}
