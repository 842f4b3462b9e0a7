package com.amazon.weblab.mobile;

import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.model.MobileWeblabTriggerResult;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;
import com.amazon.weblab.mobile.service.IServiceProxy;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * One weblab over the assignment the client held when it was asked for. A trigger is recorded
 * through the service proxy on the client's executor.
 */
class WeblabBase implements IMobileWeblab {

    private final TreatmentAssignment mAssignment;
    private final SessionInfo mSessionInfo;
    private final CustomerInfo mCustomerInfo;
    private final ExecutorService mExecutor;
    private final IServiceProxy mProxy;

    /**
     * @param identifier the identifier of the client (not used by this class)
     */
    WeblabBase(TreatmentAssignment assignment, SessionInfo sessionInfo, CustomerInfo customerInfo,
               ExecutorService executor, IServiceProxy proxy, String identifier) {
        mAssignment = assignment;
        mSessionInfo = sessionInfo;
        mCustomerInfo = customerInfo;
        mExecutor = executor;
        mProxy = proxy;
    }

    @Override
    public String getTreatmentAssignment() {
        return mAssignment.getTreatment();
    }

    @Override
    public IMobileWeblabTreatmentAndTriggerResult getTreatmentAndRecordTrigger() {
        final String treatment = mAssignment.getTreatment();
        final Future<MobileWeblabTriggerResult> trigger = mExecutor.submit(new Callable<MobileWeblabTriggerResult>() {
            @Override
            public MobileWeblabTriggerResult call() throws MobileWeblabException {
                // A locked treatment was chosen on this device, so the service is not told.
                if (mAssignment.isLocked()) {
                    return MobileWeblabTriggerResult.OVERRIDDEN_LOCALLY;
                }
                return mProxy.recordTrigger(mAssignment, mSessionInfo, mCustomerInfo);
            }
        });
        return new IMobileWeblabTreatmentAndTriggerResult() {
            @Override
            public String getTreatment() {
                return treatment;
            }

            @Override
            public Future<MobileWeblabTriggerResult> getFutureMobileWeblabTrigger() {
                return trigger;
            }
        };
    }
}
