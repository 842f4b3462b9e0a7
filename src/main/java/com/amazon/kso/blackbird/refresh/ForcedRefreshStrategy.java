/*
 * Requests exactly one ad, for the main role at the placement given to the constructor, without
 * consulting the cache.
 */
package com.amazon.kso.blackbird.refresh;

import com.amazon.kso.blackbird.http.AdRefreshTask;
import com.amazon.kso.blackbird.service.AdRequestData;
import com.amazon.kso.blackbird.service.ads.AdRole;

import java.util.HashSet;
import java.util.Set;

public class ForcedRefreshStrategy implements AdRefreshTask.IAdRefreshStrategy {
    public static final String SIMPLER_NAME = "Forced";
    private final String mPlacementName;

    public ForcedRefreshStrategy(final String placementName) {
        mPlacementName = placementName;
    }

    @Override
    public String getSimplerName() {
        return SIMPLER_NAME;
    }

    @Override
    public Set<AdRequestData.AdRequest> populateRequestData() {
        // A new mutable set is made on each call, so a caller adding to it does not affect later
        // calls.
        final Set<AdRequestData.AdRequest> blackbirdAdRequests = new HashSet<>();
        blackbirdAdRequests.add(new AdRequestData.AdRequest(AdRole.MAIN.toString(), mPlacementName));
        return blackbirdAdRequests;
    }
}
