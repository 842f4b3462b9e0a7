// Stand-in for the client of the remote weblab (experiment) service, which cannot be reached here.
// Each asked weblab gets the treatment named for it in the JSON object (weblab -> treatment) of the
// file given by the system property blackbird.stub.weblabTreatments (default
// stubs/data/weblab/treatments.json), control "C" otherwise. Trigger records are logged.
package com.amazon.weblab.mobile.service;

import android.util.Log;

import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.model.MobileWeblabTriggerResult;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;
import com.amazon.weblab.mobile.settings.MobileWeblabServiceEndpoint;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ServiceProxy implements IServiceProxy {

    private static final String TAG = "WeblabServiceStub";

    private final ITriggerRequestListener mListener;
    private final String mIdentifier;
    private final MobileWeblabServiceEndpoint mEndpoint;

    public ServiceProxy(ITriggerRequestListener listener, String identifier, MobileWeblabServiceEndpoint endpoint) {
        mListener = listener;
        mIdentifier = identifier;
        mEndpoint = endpoint;
    }

    /** The treatment the data file names for the weblab now, "C" when it names none. */
    private static TreatmentAssignment assign(JSONObject data, String weblab) {
        long now = System.currentTimeMillis();
        return new TreatmentAssignment(weblab, data.optString(weblab, "C"), "1", now, 0L, true, now);
    }

    private static JSONObject readData() throws MobileWeblabException {
        String path = System.getProperty("blackbird.stub.weblabTreatments", "stubs/data/weblab/treatments.json");
        try {
            return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new MobileWeblabException("Cannot read weblab data " + path, e);
        }
    }

    @Override
    public TreatmentAssignments getTreatmentAssignments(SessionInfo sessionInfo, CustomerInfo customerInfo,
                                                        Set<String> weblabs) throws MobileWeblabException {
        JSONObject data = readData();
        Map<String, TreatmentAssignment> assignments = new HashMap<String, TreatmentAssignment>();
        for (String weblab : weblabs) {
            assignments.put(weblab, assign(data, weblab));
        }
        Log.i(TAG, String.format("%s %s session=%s marketplace=%s directedId=%s: %s", mEndpoint, mIdentifier,
                sessionInfo.getSessionId(), sessionInfo.getMarketplaceId(), customerInfo.getDirectedId(),
                weblabs));
        return new TreatmentAssignments(assignments);
    }

    /** SUCCESSFUL when the data file still names the recorded treatment; otherwise the listener gets the current one. */
    @Override
    public MobileWeblabTriggerResult recordTrigger(TreatmentAssignment assignment, SessionInfo sessionInfo,
                                                   CustomerInfo customerInfo) throws MobileWeblabException {
        TreatmentAssignment current = assign(readData(), assignment.getWeblabName());
        Log.i(TAG, String.format("trigger %s %s weblab=%s treatment=%s session=%s marketplace=%s directedId=%s",
                mEndpoint, mIdentifier, assignment.getWeblabName(), assignment.getTreatment(),
                sessionInfo.getSessionId(), sessionInfo.getMarketplaceId(), customerInfo.getDirectedId()));
        if (current.getTreatment().equals(assignment.getTreatment())) {
            return MobileWeblabTriggerResult.SUCCESSFUL;
        }
        mListener.notifyMismatchAllocation(sessionInfo, customerInfo,
                Collections.singletonMap(assignment.getWeblabName(), current));
        return MobileWeblabTriggerResult.REJECTED_FOR_ALLOCATION_MISMATCH;
    }
}
