/*
 * Builds requests around one given ad. After a pause set by a remote setting, it reads used and
 * expired ads from the cache under a fair lock shared by every instance. It then filters them for
 * refresh eligibility, converts them to requests and adds a main-role request for the given ad's
 * placement. The list is kept on the instance, so hasRetrievedExpiredAds reports whether the read
 * has run.
 */
package com.amazon.kso.blackbird.refresh;

import com.amazon.kso.blackbird.adActivity.AdEventRecorder;
import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;
import com.amazon.kso.blackbird.cache.AdCacheContext;
import com.amazon.kso.blackbird.http.AdRefreshTask;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.service.AdRequestData;
import com.amazon.kso.blackbird.service.ads.AdRole;
import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.amazon.kso.blackbird.util.RefreshUtils;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class ReactiveRefreshStrategy implements AdRefreshTask.IAdRefreshStrategy {
    private final AdCacheContext mCacheContext;
    private final BlackbirdAd mUsedAd;
    private final AdEventRecorder mAdEventRecorder;
    /**
     * Null until populateRequestData assigns it, and later replaced by the eligible subset.
     */
    private List<BlackbirdAd> expiredAds = null;
    public static final String SIMPLER_NAME = "Reactive";
    private static final Logger log = new Logger("kso.ReactiveRefreshStrategy");
    /**
     * A fair lock shared by every instance, granted in arrival order; each wait for it is capped
     * at LOCK_TIMEOUT_MILLIS.
     */
    public static final ReentrantLock REACTIVE_REFRESH_LOCK = new ReentrantLock(true);
    public static final int LOCK_TIMEOUT_MILLIS = 500;

    public ReactiveRefreshStrategy(final AdCacheContext adCacheContext, final BlackbirdAd usedAd, final AdEventRecorder adEventRecorder) {
        mCacheContext = adCacheContext;
        mUsedAd = usedAd;
        mAdEventRecorder = adEventRecorder;
    }

    /**
     * Sleep time before data from all expired ads is retrieved during a reactive refresh.
     * @return Number of milliseconds to sleep before retrieving data from all expired ads.
     */
    private long getReactiveRefreshWaitTimeMillis() {
        return ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getInteger(BlackbirdArcusManagedProperty.REACTIVE_REFRESH_WAIT_TIME_MILLIS);
    }

    @Override
    public String getSimplerName() {
        return SIMPLER_NAME;
    }

    public boolean hasRetrievedExpiredAds() {
        return expiredAds != null;
    }

    @Override
    public Set<AdRequestData.AdRequest> populateRequestData() {
        try {
            Thread.sleep(getReactiveRefreshWaitTimeMillis());
            REACTIVE_REFRESH_LOCK.tryLock(LOCK_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
            try {
                // get all ads that have been used & are expired from cache.
                expiredAds = mCacheContext.getUsedAndExpiredAds(0);
            }
            finally {
                // Releases only if this thread holds the lock, since tryLock can time out and
                // unlocking an unheld ReentrantLock throws IllegalMonitorStateException.
                if (REACTIVE_REFRESH_LOCK.isHeldByCurrentThread()) {
                    REACTIVE_REFRESH_LOCK.unlock();
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that InterruptedException cleared, so callers can still
            // see the interruption; the request set is still built afterwards.
            Thread.currentThread().interrupt();
            log.error("populateRequestData", "Interrupted Exception during reactive refresh", e);
        }

        // Keep only ads eligible for refresh
        expiredAds = RefreshUtils.getRefreshEligibleAds(expiredAds, mAdEventRecorder);
        Set<AdRequestData.AdRequest> blackbirAdtRequests =
                RefreshUtils.convertAdsToRequestData(expiredAds);
        // The given ad's placement is always requested, even when no cached ad is eligible.
        blackbirAdtRequests.add(new AdRequestData.AdRequest(AdRole.MAIN.toString(), mUsedAd.getPlacementName()));

        return blackbirAdtRequests;
    }
}
