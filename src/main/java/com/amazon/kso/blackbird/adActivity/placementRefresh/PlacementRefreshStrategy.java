/*
 * Common type for the placement refresh strategies. Jackson deserializes it polymorphically, using
 * a "strategy" property that names the subtype, and ignores unknown JSON properties.
 */
package com.amazon.kso.blackbird.adActivity.placementRefresh;

import com.amazon.kso.blackbird.adActivity.AdEventRecorder;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.PROPERTY,
    property = "strategy")
@JsonSubTypes({
    // The "strategy" value selects which of these three classes Jackson builds.
    @JsonSubTypes.Type(value = PlacementAlwaysRefreshStrategy.class, name = "ALWAYS_REFRESH"),
    @JsonSubTypes.Type(value = PlacementNoRefreshStrategy.class, name = "NO_REFRESH"),
    @JsonSubTypes.Type(value = PlacementLimitedTimeRefreshAfterEventStrategy.class, name = "LIMITED_TIME_REFRESH_AFTER_EVENT")
})
public interface PlacementRefreshStrategy {
    // This name is used as a metric field and in log text when a refresh miss is counted.
    String getStrategyName();

    // ImpressionLossMetricManager counts an impression miss whenever this returns false for the
    // impressed placement.
    boolean shouldPlacementRefresh(AdEventRecorder adEventRecorder, String placementName);
}
