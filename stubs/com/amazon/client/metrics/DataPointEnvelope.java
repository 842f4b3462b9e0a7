// Stand-in for the PMET data point envelope, the form data points cross the binder in. It keeps
// the data point itself, so a caller that changes its data point sends the new values.
package com.amazon.client.metrics;

import java.util.ArrayList;
import java.util.List;

public class DataPointEnvelope {
    private final DataPoint mDataPoint;

    private DataPointEnvelope(DataPoint dataPoint) {
        mDataPoint = dataPoint;
    }

    public static List<DataPointEnvelope> convertToEnvelopes(List<DataPoint> dataPoints) {
        List<DataPointEnvelope> envelopes = new ArrayList<>();
        for (DataPoint dataPoint : dataPoints) {
            envelopes.add(new DataPointEnvelope(dataPoint));
        }
        return envelopes;
    }

    @Override
    public String toString() {
        return mDataPoint.getName() + "=" + mDataPoint.getValue() + " (" + mDataPoint.getType() + ", samples="
                + mDataPoint.getSamples() + ")";
    }
}
