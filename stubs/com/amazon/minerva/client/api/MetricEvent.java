// Stand-in for the Minerva metric event: a group id, a schema id, a sampling rate and the typed
// values and predefined keys added to it, shown by toString.
package com.amazon.minerva.client.api;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class MetricEvent {
    /** The rate an event gets when its maker names none: every event is kept. */
    private static final int DEFAULT_SAMPLING_RATE = 100;

    private final String mGroupId;
    private final String mSchemaId;
    private final int mSamplingRate;
    private final Map<String, Object> mValues = new LinkedHashMap<>();
    private final Set<Predefined> mPredefined = new LinkedHashSet<>();

    public MetricEvent(String groupId, String schemaId) {
        this(groupId, schemaId, DEFAULT_SAMPLING_RATE);
    }

    public MetricEvent(String groupId, String schemaId, int samplingRate) {
        mGroupId = groupId;
        mSchemaId = schemaId;
        mSamplingRate = samplingRate;
    }

    public void addLong(String key, long value) {
        mValues.put(key, value);
    }

    public void addDouble(String key, double value) {
        mValues.put(key, value);
    }

    public void addString(String key, String value) {
        mValues.put(key, value);
    }

    public void addBoolean(String key, boolean value) {
        mValues.put(key, value);
    }

    public void addPredefined(Predefined key) {
        mPredefined.add(key);
    }

    @Override
    public String toString() {
        return "MetricEvent{groupId=" + mGroupId + ", schemaId=" + mSchemaId + ", samplingRate=" + mSamplingRate
                + ", values=" + mValues + ", predefined=" + mPredefined + "}";
    }
}
