package com.amazon.kso.blackbird.metrics;

import com.amazon.client.metrics.Priority;

/**
 * Define the container for metrics. This is the definition for a metrics item.
 * It has the name, source group, and priority type for the metrics item. In the case that the metrics
 * item is included in the method signature, hashCode should and will be cached. Besides that, it has
 * all the usual methods for object equivalence. It should be noted that this object is used as a key
 * in the mCounts hashmap.
 */
public final class MetricDef {
    public static final Priority DEFAULT_PRIORITY = Priority.NORMAL;
    public final String mSourceName;
    public final String mMetricName;
    public final Priority mPriority;
    /**
     * 0 means the hash is not yet computed. A hash that really is 0 is recomputed on each call and
     * gives the same value.
     */
    private int mHashCode;

    /**
     * Create metrics with the default normal priority
     * @param sourceName source name of the metric
     * @param metricName event name of the metric
     */
    public MetricDef(String sourceName, String metricName) {
        this(sourceName, metricName, DEFAULT_PRIORITY);
    }

    /**
     * Create metrics with the self defined priority
     * @param sourceName source name of the metric
     * @param metricName event name of the metric
     * @param priority event priority of the metric
     */
    public MetricDef(String sourceName, String metricName, Priority priority) {
        mSourceName = sourceName;
        mMetricName = metricName;
        mPriority = priority;
        mHashCode = 0;
    }

    public String getMetricName() {
        return mMetricName;
    }

    @Override
    public boolean equals(Object o){

        if ( this == o ) return true;
        if ( o == null || getClass() != o.getClass() ) return false;

        final MetricDef metricDef = (MetricDef) o;

        // Source and metric names must be non-null, because equals and hashCode dereference them.
        if ( !mMetricName.equals( metricDef.mMetricName ) ) return false;
        // Priority is compared by reference.
        if ( mPriority != metricDef.mPriority ) return false;
        if ( !mSourceName.equals( metricDef.mSourceName ) ) return false;

        return true;
    }

    @Override
    public int hashCode(){
        // Caching is valid because every field that feeds the hash is final.
        if ( mHashCode == 0 ) {
            int result;
            result = mSourceName.hashCode();
            result = 31 * result + mMetricName.hashCode();
            result = 31 * result + mPriority.hashCode();
            mHashCode = result;
        }
        return mHashCode;
    }
}
