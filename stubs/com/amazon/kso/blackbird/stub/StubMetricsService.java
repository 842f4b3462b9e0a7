// Stands in for the service side of the on-device PMET metrics service (the binder behind the
// intent com.amazon.client.metrics.bind, which the host driver registers): logs each record call
// it receives (tag "StubMetricsService") and keeps them, for a run or a test to read.
package com.amazon.kso.blackbird.stub;

import android.util.Log;

import com.amazon.client.metrics.DataPointEnvelope;
import com.amazon.client.metrics.IMetricsService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubMetricsService extends IMetricsService.Stub {
    private static final List<String> RECEIVED = new CopyOnWriteArrayList<>();

    @Override
    public void record(int priority, String programName, String sourceName, long timestamp,
                       List<DataPointEnvelope> envelopes) {
        String line = "priority=" + priority + " program=" + programName + " source=" + sourceName
                + " time=" + timestamp + " " + envelopes;
        Log.i("StubMetricsService", line);
        RECEIVED.add(line);
    }

    public static List<String> received() {
        return new ArrayList<>(RECEIVED);
    }

    public static void clearReceived() {
        RECEIVED.clear();
    }
}
