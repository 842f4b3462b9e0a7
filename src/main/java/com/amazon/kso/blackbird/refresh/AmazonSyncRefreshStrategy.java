/*
 * Extends the all-ads strategy under the name "AmzSyncAllAds", wiping the ad caches before handing
 * back the same empty request set.
 */
package com.amazon.kso.blackbird.refresh;

import com.amazon.kso.blackbird.cache.AdCacheContext;
import com.amazon.kso.blackbird.service.AdRequestData;

import java.util.Set;

public class AmazonSyncRefreshStrategy extends AllAdsRefreshStrategy {
    private final AdCacheContext mCacheContext;
    public static final String SIMPLER_NAME = "AmzSyncAllAds";

    public AmazonSyncRefreshStrategy(AdCacheContext cacheContext) {
        mCacheContext = cacheContext;
    }

    @Override
    public String getSimplerName() {
        return SIMPLER_NAME;
    }

    @Override
    public Set<AdRequestData.AdRequest> populateRequestData() {
        // Cleared on every call, before the empty set is built, so the refresh starts from an
        // empty cache.
        mCacheContext.clearCaches();
        return super.populateRequestData();
    }
}
