/*
 * Placement refresh strategy that always declines to refresh, reported under the name "noRefresh".
 */
package com.amazon.kso.blackbird.adActivity.placementRefresh;

import com.amazon.kso.blackbird.adActivity.AdEventRecorder;

public class PlacementNoRefreshStrategy implements PlacementRefreshStrategy {
    /**
     * Returned as the strategy's name.
     */
    private static final String NO_REFRESH = "noRefresh";

    @Override
    public String getStrategyName() {
        return NO_REFRESH;
    }

    @Override
    public boolean shouldPlacementRefresh(AdEventRecorder adEventRecorder, String placementName) {
        // The placement is never refreshed, whatever the recorder holds.
        return false;
    }
}
