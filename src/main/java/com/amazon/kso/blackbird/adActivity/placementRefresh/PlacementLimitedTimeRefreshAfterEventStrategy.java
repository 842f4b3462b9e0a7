/*
 * Refresh strategy that approves a refresh only within durationMinutes after the configured event
 * was last recorded for the placement. It reads that event's timestamp in epoch seconds from
 * AdEventRecorder and compares it with the current time in seconds. Jackson builds it from the
 * durationMinutes and event properties.
 */
package com.amazon.kso.blackbird.adActivity.placementRefresh;

import com.amazon.kso.blackbird.adActivity.AdEventRecorder;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class PlacementLimitedTimeRefreshAfterEventStrategy implements PlacementRefreshStrategy {
    private static final String LIMITED_TIME_REFRESH = "limitedTimeRefresh";
    private static final String DURATION_MINUTES = "durationMinutes";
    private static final String MATTER_EVENT = "event";
    private static final int MILLISECONDS_PER_SECOND = 1000;
    private static final int SECONDS_PER_MINUTE = 60;

    private int durationMinutes;
    private String event;

    @JsonCreator
    PlacementLimitedTimeRefreshAfterEventStrategy(@JsonProperty(DURATION_MINUTES) int durationMinutes,
                                                  @JsonProperty(MATTER_EVENT) String event) {
        this.durationMinutes = durationMinutes;
        this.event = event;
    }

    private boolean isNotExpired(long createdAt, long nowAt, int duration) {
        // The deadline is in seconds: createdAt 1000 with a duration of 5 minutes gives 1000 + 300
        // = 1300.
        long deadline = createdAt + duration * SECONDS_PER_MINUTE;
        // The comparison is strict, so at nowAt equal to the deadline the window has already
        // closed.
        return nowAt < deadline;
    }

    @Override
    public String getStrategyName() {
        // For example, 30 minutes after "click" gives "limitedTimeRefresh30minutesAfterclick".
        return LIMITED_TIME_REFRESH + durationMinutes + "minutes" + "After" + event;
    }

    @Override
    public boolean shouldPlacementRefresh(AdEventRecorder adEventRecorder, String placementName) {
        // With no recorded event there is no window to be inside, so refresh is refused.
        if (!adEventRecorder.hasPlacementEventLatestTimestamp(placementName, event)) {
            return false;
        }
        long createTimestamp = adEventRecorder.readPlacementEventLatestTimestamp(placementName, event);
        // Both values are epoch seconds, the same unit AdEventRecorder uses when it stamps events
        // with the current time.
        long nowTimestamp = System.currentTimeMillis() / MILLISECONDS_PER_SECOND;
        return isNotExpired(createTimestamp, nowTimestamp, durationMinutes);
    }
}
