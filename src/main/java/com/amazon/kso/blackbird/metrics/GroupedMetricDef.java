package com.amazon.kso.blackbird.metrics;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.amazon.client.metrics.Priority;

/**
 * This class can be used to group related MetricsDef. You should NEVER EVER make this part of the
 * method signature. You should however store it as a class variable. Construction is light weight
 * but not lightweight enough to eat for breakfast.
 */
public class GroupedMetricDef {
    public final String mSourceName;
    public final String mMetricBase;
    public final Priority mPriority;
    /**
     * Keyed by the list of properties. Each definition is created once and then reused.
     */
    private final Map<List<Object>, MetricDef> mMetricsCache;

    /**
     * @param sourceName source name for the metric values it defines
     * @param eventBase string.format typed string to hold the event name
     */
    public GroupedMetricDef(String sourceName, String eventBase)
    {
        this(sourceName, eventBase, MetricDef.DEFAULT_PRIORITY);
    }

    /**
     * @param sourceName source name for the metric values it defines
     * @param eventBase string.format typed string to hold the event name
     * @param priority priority to use for MetricDef
     */
    public GroupedMetricDef(String sourceName, String eventBase, Priority priority)
    {
        mSourceName = sourceName;
        mMetricBase = eventBase;
        mPriority = priority;
        mMetricsCache = new HashMap<List<Object>, MetricDef>();
    }

    /**
     * generates a metrics def for a single argument property lookup.
     * @param property value of the property for the new metrics def
     * @return metrics definition for the single argument
     */
    public MetricDef get(Object property) {
        // A null property is formatted as "null".
        final List<Object> key = Collections.singletonList(property);
        // Locking the cache means concurrent callers get a single definition per key.
        synchronized (mMetricsCache) {
            MetricDef def = mMetricsCache.get(key);
            if (def == null) {
                def = create(property);
                mMetricsCache.put(key, def);
            }
            return def;
        }
    }

    /**
     * generates a metrics def for a two argument property lookup.
     * @param property1 value of the first property for the new metrics def
     * @param property2 value of the second property for the new metrics def
     * @return metrics definition for the two arguments
     */
    public MetricDef get(Object property1, Object property2) {
        // A null property is formatted as "null".
        final List<Object> key = Arrays.asList(property1, property2);
        synchronized (mMetricsCache) {
            MetricDef def = mMetricsCache.get(key);
            if (def == null) {
                def = create(property1, property2);
                mMetricsCache.put(key, def);
            }
            return def;
        }
    }

    private MetricDef create(Object... properties) {
        // For example, base "Load_%s_%d" with ("home", 3) gives "Load_home_3". Too few properties
        // for the base's specifiers makes String.format throw. Extra properties are ignored.
        String eventName = String.format(mMetricBase, properties);
        return new MetricDef(mSourceName, eventName, mPriority);
    }
}
