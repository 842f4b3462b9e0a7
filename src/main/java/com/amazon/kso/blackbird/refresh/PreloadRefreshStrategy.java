/*
 * Builds a preload request set from cached ads that are used and expired (offset 0), keeps those
 * RefreshUtils finds eligible using the event recorder, and converts them to ad requests. Unlike
 * the reactive strategies, it adds no extra placement.
 */
package com.amazon.kso.blackbird.refresh;

import com.amazon.kso.blackbird.adActivity.AdEventRecorder;
import com.amazon.kso.blackbird.cache.AdCacheContext;
import com.amazon.kso.blackbird.http.AdRefreshTask;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.service.AdRequestData;
import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.amazon.kso.blackbird.util.RefreshUtils;

import java.util.List;
import java.util.Set;

public class PreloadRefreshStrategy implements AdRefreshTask.IAdRefreshStrategy {
    private final AdCacheContext mCacheContext;
    private final AdEventRecorder mAdEventRecorder;
    public static final String SIMPLER_NAME = "Preload";
    private static final Logger log = new Logger("kso.PreloadRefreshStrategy");

    public PreloadRefreshStrategy(final AdCacheContext adCacheContext, final AdEventRecorder adEventRecorder) {
        mCacheContext = adCacheContext;
        mAdEventRecorder = adEventRecorder;
    }
    @Override
    public String getSimplerName() {
        return SIMPLER_NAME;
    }

    @Override
    public Set<AdRequestData.AdRequest> populateRequestData() {
        // Same zero-offset cache query as the reactive strategies, but with no placement added
        // afterwards, so the result can be empty.
        List<BlackbirdAd> expiredAds = RefreshUtils.getRefreshEligibleAds(mCacheContext.getUsedAndExpiredAds(0), mAdEventRecorder);
        if (expiredAds.isEmpty()) {
            log.info("populateRequestData", "No expired ads to refresh");
            // Returns null rather than an empty set when nothing qualifies, so callers must check
            // for null before using the result.
            return null;
        } else {
            log.info("populateRequestData", "{" + expiredAds.size() + "} ads to refresh");
            return RefreshUtils.convertAdsToRequestData(expiredAds);
        }
    }
}
