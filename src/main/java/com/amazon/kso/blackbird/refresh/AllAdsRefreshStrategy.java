/*
 * Provides the "AllAds" refresh strategy, whose request set is empty; its debug log says the empty
 * list is meant to fetch all ads.
 */
package com.amazon.kso.blackbird.refresh;

import com.amazon.kso.blackbird.http.AdRefreshTask;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.service.AdRequestData;

import java.util.Collections;
import java.util.Set;

public class AllAdsRefreshStrategy implements AdRefreshTask.IAdRefreshStrategy {
    private static final Logger log = new Logger("kso.AllAdsRefreshStrategy");
    public static final String SIMPLER_NAME = "AllAds";

    @Override
    public String getSimplerName() {
        return SIMPLER_NAME;
    }

    @Override
    public Set<AdRequestData.AdRequest> populateRequestData() {
        log.debug("populateRequestData", "Empty list to get all Ads.");
        // Immutable shared empty set, so callers, subclasses included, must not add to it.
        return Collections.emptySet();
    }
}
