/*
 * Builds the periodic refresh request set from the cache: it reads used ads whose expiry falls
 * within a configured offset, keeps those RefreshUtils finds eligible using the event recorder,
 * and converts them to requests. A remote flag picks which cache query is used. One shared
 * instance is created lazily through getInstance.
 */
package com.amazon.kso.blackbird.refresh;

import android.content.Context;

import com.amazon.kso.blackbird.adActivity.AdEventRecorder;
import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;
import com.amazon.kso.blackbird.cache.AdCacheContext;
import com.amazon.kso.blackbird.http.AdRefreshTask;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.service.AdRequestData;
import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.amazon.kso.blackbird.util.RefreshUtils;

import java.util.List;
import java.util.Set;

public class PeriodicRefreshStrategy implements AdRefreshTask.IAdRefreshStrategy {
    private final AdCacheContext mCacheContext;
    private final AdEventRecorder mAdEventRecorder;
    private final Context mContext;
    /**
     * Lazily created singleton; once set, it is returned to every caller whatever context they
     * pass.
     */
    private static PeriodicRefreshStrategy instance;
    public static final String SIMPLER_NAME = "Periodic";
    private static final Logger log = new Logger("kso.PeriodicRefreshStrategy");
    /**
     * Creates synchronization strategy object. Protected because you should not instantiate this class directly.
     *
     * @deprecated Use {@link #getInstance(Context)} instead.
     */
    @Deprecated
    protected PeriodicRefreshStrategy(final AdCacheContext adCacheContext, final AdEventRecorder adEventRecorder, final Context context) {
        mCacheContext = adCacheContext;
        mAdEventRecorder = adEventRecorder;
        mContext = context;
    }

    /**
     * Synchronized so concurrent first calls create only one instance; the context given on later
     * calls is ignored.
     */
    public synchronized static PeriodicRefreshStrategy getInstance(Context context) {
        if(instance == null) {
            instance = new PeriodicRefreshStrategy(AdCacheContext.getInstance(context), AdEventRecorder.getInstance(context), context);
        }
        return instance;
    }

    @Override
    public String getSimplerName() {
        return SIMPLER_NAME;
    }

    @Override
    public Set<AdRequestData.AdRequest> populateRequestData() {
        // With ENABLE_PERIODIC_REFRESH_WITH_INCREASED_INTERVAL on, the periodic-specific cache
        // query is used, otherwise the general one. Both get the offset multiplied by 1000L, in
        // long arithmetic, so a value such as 3,000,000 gives 3,000,000,000 without int overflow.
        List<BlackbirdAd> expiredAds = RefreshUtils.getRefreshEligibleAds(ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getBoolean(BlackbirdArcusManagedProperty.ENABLE_PERIODIC_REFRESH_WITH_INCREASED_INTERVAL) ?
                                                                                  mCacheContext.getUsedAndExpiredAdsForPeriodicRefresh(RefreshUtils.getPeriodicAdSyncIntervalAdExpirationOffSet(mContext) * 1000L)
                                                                                  : mCacheContext.getUsedAndExpiredAds(RefreshUtils.getPeriodicAdSyncIntervalAdExpirationOffSet(mContext) * 1000L),
                                                                          mAdEventRecorder);
        if (expiredAds.isEmpty()) {
            log.info("populateRequestData", "No expired ads to refresh");
            // Null, not an empty set, signals that nothing needs refreshing, so callers must check
            // for null before using the result.
            return null;
        } else {
            log.info("populateRequestData", "{" + expiredAds.size() + "} ads to refresh");
            return RefreshUtils.convertAdsToRequestData(expiredAds);
        }
    }
}
