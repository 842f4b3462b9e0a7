package com.amazon.weblab.mobile.service;

import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.model.MobileWeblabTriggerResult;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;

import java.util.Map;
import java.util.Set;

/**
 * The weblab service as the client sees it.
 */
public interface IServiceProxy {

    /**
     * Asks the treatments of the given weblabs for the session and customer.
     */
    TreatmentAssignments getTreatmentAssignments(SessionInfo sessionInfo, CustomerInfo customerInfo,
                                                 Set<String> weblabs) throws MobileWeblabException;

    /**
     * Records that the app acted on the assignment's treatment.
     */
    MobileWeblabTriggerResult recordTrigger(TreatmentAssignment assignment, SessionInfo sessionInfo,
                                            CustomerInfo customerInfo) throws MobileWeblabException;

    /**
     * The answer to getTreatmentAssignments.
     */
    final class TreatmentAssignments {
        private final Map<String, TreatmentAssignment> mAssignments;

        public TreatmentAssignments(Map<String, TreatmentAssignment> assignments) {
            mAssignments = assignments;
        }

        /**
         * The assignments by weblab name.
         */
        public Map<String, TreatmentAssignment> getTreatmentAssignments() {
            return mAssignments;
        }
    }
}
