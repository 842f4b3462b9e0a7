package com.amazon.weblab.mobile.service;

import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;

import java.util.Map;

/**
 * Told by the service proxy when a recorded trigger named a treatment the service no longer
 * assigns.
 */
public interface ITriggerRequestListener {

    /**
     * @param assignments the assignments the service gives now, by weblab name
     */
    void notifyMismatchAllocation(SessionInfo sessionInfo, CustomerInfo customerInfo,
                                  Map<String, TreatmentAssignment> assignments);
}
