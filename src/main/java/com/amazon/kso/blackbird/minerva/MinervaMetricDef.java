/*
 * Identifies a metric by name, schema id and dimension values, and serves as the key under which
 * CounterBuffer sums counts. equals and hashCode both cover the name and the two dimension maps,
 * and equals also compares the schema id. predefinedKeys and the sampling rate take no part in
 * identity. The sampling rate comes either from Utils by metric name or straight from the caller.
 */
package com.amazon.kso.blackbird.minerva;

import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.util.Utils;
import com.amazon.minerva.client.api.Predefined;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public final class MinervaMetricDef {

    HashMap<MinervaMetricDimensions, Object> dimensions;
    HashSet<Predefined> predefinedKeys;
    HashMap<String, String> stringDimensions;
    private final Logger log;
    private final String mMetricName;
    private final String mSchemaId;
    private final int mSamplingRate;
    private int mHashCode;

    /**
     * Looks the sampling rate up from Utils by metric name and logs it at debug level.
     */
    public MinervaMetricDef(String metricName, String schemaId) {
        this.log = new Logger("kso." + Utils.getSimpleNameFromClassName(MinervaMetricDef.class.getName()));
        this.mHashCode = 0;
        this.dimensions = new HashMap<>();
        this.stringDimensions = new HashMap<>();
        this.predefinedKeys = new HashSet<>();
        this.mMetricName = metricName;
        this.mSchemaId = schemaId;
        this.mSamplingRate = Utils.getMinervaSamplingRate(metricName);
        Logger logger = this.log;
        logger.debug("MinervaMetricDef", "Creating minerva metricDef with name: " +
                this.mMetricName + " and samplingRate: " + this.mSamplingRate);
    }

    /**
     * Uses the given sampling rate as is and logs nothing.
     */
    public MinervaMetricDef(String metricName, String schemaId, int samplingRate) {
        this.log = new Logger("kso." + Utils.getSimpleNameFromClassName(MinervaMetricDef.class.getName()));
        this.mHashCode = 0;
        this.dimensions = new HashMap<>();
        this.stringDimensions = new HashMap<>();
        this.predefinedKeys = new HashSet<>();
        this.mMetricName = metricName;
        this.mSchemaId = schemaId;
        this.mSamplingRate = samplingRate;
    }

    public final void addDimension(MinervaMetricDimensions dimension, Object value) {
        this.dimensions.put(dimension, value);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        MinervaMetricDef minervaMetricDef = (MinervaMetricDef) obj;
        if (!this.mMetricName.equals(minervaMetricDef.mMetricName)) {
            return false;
        }
        if (!this.mSchemaId.equals(minervaMetricDef.getSchemaId())) {
            return false;
        }
        // The size check comes first so the entry loop only has to look one way: with equal sizes,
        // every entry here matching the other map means the maps are equal. A key missing in the
        // other map yields null there and fails the match.
        if (this.dimensions.size() != minervaMetricDef.dimensions.size()) {
            return false;
        }
        for (java.util.Map.Entry<MinervaMetricDimensions, Object> entry : this.dimensions.entrySet()) {
            if (!entry.getValue().equals(minervaMetricDef.dimensions.get(entry.getKey()))) {
                return false;
            }
        }
        if (this.stringDimensions.size() != minervaMetricDef.stringDimensions.size()) {
            return false;
        }
        for (java.util.Map.Entry<String, String> entry : this.stringDimensions.entrySet()) {
            if (!entry.getValue().equals(minervaMetricDef.stringDimensions.get(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }

    public final String getMetricName() {
        return this.mMetricName;
    }

    final int getSamplingRate() {
        return this.mSamplingRate;
    }

    final String getSchemaId() {
        return this.mSchemaId;
    }

    /**
     * Sums a hash of each key@value string, so the result does not depend on map iteration order.
     * The schema id is left out, yet equal objects still get equal hashes, since equals demands
     * matching names and maps.
     */
    @Override
    public final int hashCode() {
        // Zero marks the hash as not yet computed; after the first call the cached value is
        // returned.
        if (this.mHashCode == 0) {
            int hashCode = this.mMetricName.hashCode();
            for (java.util.Map.Entry<MinervaMetricDimensions, Object> entry : this.dimensions.entrySet()) {
                hashCode += (entry.getKey().toString() + "@" + entry.getValue().toString()).hashCode();
            }
            for (java.util.Map.Entry<String, String> entry : stringDimensions.entrySet()) {
                hashCode += (entry.getKey() + "@" + entry.getValue()).hashCode();
            }
            this.mHashCode = hashCode;
        }
        return this.mHashCode;
    }
}
