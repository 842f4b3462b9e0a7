/*
 * Builds a request set from every cached ad that is used and expired (offset 0), then always adds
 * a main-role request for the "EPG.First" placement, so the EPG placement is requested even when
 * the cache yields nothing.
 */
package com.amazon.kso.blackbird.refresh;

import com.amazon.kso.blackbird.cache.AdCacheContext;
import com.amazon.kso.blackbird.http.AdRefreshTask;
import com.amazon.kso.blackbird.service.AdRequestData;
import com.amazon.kso.blackbird.service.ads.AdRole;
import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.amazon.kso.blackbird.util.RefreshUtils;

import java.util.List;
import java.util.Set;

public class ForceEPGReactiveRefreshStrategy implements AdRefreshTask.IAdRefreshStrategy {
    public static final String SIMPLER_NAME = "ForceEPG";
    public static final String EPG_PLACEMENT_NAME = "EPG.First";

    private final AdCacheContext mCacheContext;

    public ForceEPGReactiveRefreshStrategy(final AdCacheContext adCacheContext) {
        mCacheContext = adCacheContext;
    }

    @Override
    public String getSimplerName() {
        return SIMPLER_NAME;
    }

    @Override
    public Set<AdRequestData.AdRequest> populateRequestData() {
        // get all ads that have been used & are expired from cache.
        final List<BlackbirdAd> usedAds = mCacheContext.getUsedAndExpiredAds(0);
        // The set returned by the conversion must accept additions, because the EPG request is
        // added to it on the next line.
        final Set<AdRequestData.AdRequest> blackbirAdtRequests = RefreshUtils.convertAdsToRequestData(usedAds);
        blackbirAdtRequests.add(new AdRequestData.AdRequest(AdRole.MAIN.toString(), EPG_PLACEMENT_NAME));

        return blackbirAdtRequests;
    }
}
