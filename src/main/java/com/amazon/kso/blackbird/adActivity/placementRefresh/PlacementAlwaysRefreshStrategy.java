/*
 * Refresh strategy that approves every refresh. When needFirstEventRequest is true, it approves
 * only once the configured event has been recorded for the placement at least once. Jackson builds
 * it from the needFirstEventRequest and event properties.
 */
package com.amazon.kso.blackbird.adActivity.placementRefresh;

import com.amazon.kso.blackbird.adActivity.AdEventRecorder;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class PlacementAlwaysRefreshStrategy implements PlacementRefreshStrategy {
    private static final String ALWAYS_REFRESH = "alwaysRefresh";
    private static final String MATTER_EVENT = "event";
    private static final String NEED_FIRST_EVENT_REQUEST = "needFirstEventRequest";

    private Boolean needFirstEventRequest;
    private String event;

    @JsonCreator
    PlacementAlwaysRefreshStrategy(@JsonProperty(NEED_FIRST_EVENT_REQUEST) Boolean needFirstEventRequest,
                                   @JsonProperty(MATTER_EVENT) String event) {
        this.needFirstEventRequest = needFirstEventRequest;
        this.event = event;
    }

    @Override
    public String getStrategyName() {
        if (!needFirstEventRequest) {
            return ALWAYS_REFRESH;
        }
        // For example, event "click" gives the name "alwaysRefreshafterclick".
        return ALWAYS_REFRESH + "after" + event;
    }

    @Override
    public boolean shouldPlacementRefresh(AdEventRecorder adEventRecorder, String placementName) {
        // No time limit applies here: any recorded timestamp, however old, satisfies the event
        // requirement.
        return !needFirstEventRequest || adEventRecorder.hasPlacementEventLatestTimestamp(placementName, event);
    }

}
