package com.amazon.kso.blackbird.cache;

import android.content.Context;
import android.net.NetworkInfo;

import com.amazon.kso.blackbird.account.AmazonAccountInfo;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.service.StationContext;
import com.amazon.kso.blackbird.service.ads.AdRole;
import com.amazon.kso.blackbird.service.ads.BlackbirdAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The class used to query one or more connected caches.
 * <p>
 * <code>
 * - IAdCache: used by AdCacheContext
 * - PersistentAdCache: implements IAdCache, used by AdCacheContext
 * - DefaultAdcache: implements IAdCache, used by AdCacheContext
 * </code>
 */
public class AdCacheContext {

    private static final Logger log = new Logger("kso.AdCacheContext");

    /**
     * The array of caches to query, in query order.
     */
    private final ArrayList<IAdCache> mCaches;

    /**
     * Shared singleton instance.
     */
    private static AdCacheContext instance = null;

    /**
     * Constructor - pass in which caches to use and in what order.
     *
     * @param caches Array of caches, in query order.
     */
    @Deprecated
    protected AdCacheContext(IAdCache... caches) {
        // A null or empty array is rejected, so lookups always have at least one cache to ask.
        if(!(caches != null && caches.length > 0)) {
            throw new IllegalArgumentException("Cannot construct ad cache context with empty or null caches");
        }
        // The varargs are copied into a list. The given order is the query order, so earlier
        // caches win on lookups.
        mCaches = new ArrayList<>(Arrays.asList(caches));
    }

    /**
     * Singleton accessor.
     * @param context Android context
     * @return instance of AdCacheContext
     */
    public static synchronized AdCacheContext getInstance(Context context) {
        // Synchronized so that concurrent first calls create only one instance.
        if(instance == null) {
            // The persistent cache is asked before the default cache, so default ads surface only
            // when the persistent cache has nothing. The context argument is used only on the
            // first call.
            instance = new AdCacheContext(PersistentAdCache.getInstance(context),
                    new DefaultAdCache(context));
        }
        return instance;
    }

    /**
     * Run before we destroy this object.
     */
    public void cleanup() {

        final int size = mCaches.size();

        for(int i = 0; i < size; ++i) {

            mCaches.get(i).cleanup();
        }
    }

    /**
     * Clear all caches of both ads and metadata.
     */
    public void clearCaches() {

        final int size = mCaches.size();

        for(int i = 0; i < size; ++i) {

            mCaches.get(i).clear();
        }
    }

    /**
     * Get an ad for the given spot.
     *
     * @param placementName what placement to get the ad for
     * @param amazonAccountInfo what device to get the ad for
     *
     * @return an ad, or null if none can be found
     */
    public List<BlackbirdAd> getAds(String placementName, AmazonAccountInfo amazonAccountInfo) {

        // A null or empty placement returns null without asking any cache.
        if(placementName == null || placementName.isEmpty()) {
            log.warn("getAd", "Asked for an ad with a null or empty placementName");
            return null;
        }

        final int size = mCaches.size();

        for(int i = 0; i < size; ++i) {

            // Stops at the first non-null result, even an empty list. Unlike getEpgAds, an empty
            // list from an earlier cache hides all later caches.
            List<BlackbirdAd> ads = mCaches.get(i).getAds(placementName, amazonAccountInfo);

            if(ads != null) {
                return ads;
            }
        }

        return null;
    }

    /**
     * Get an EPG ad.
     *
     * @param amazonAccountInfo what device to get the ad for
     * @param placementName what placement to get the ad for
     * @param state the connection to find an ad for
     *
     * @return an ad, or null if none can be found
     */
    @Deprecated
    public List<BlackbirdAd> getEpgAds(AmazonAccountInfo amazonAccountInfo, final String placementName, NetworkInfo.State state) {

    	final int size = mCaches.size();

        for(int i = 0; i < size; ++i) {

            // Passes null station contexts and index 0, so caches see no active channel.
            List<BlackbirdAd> ads = mCaches.get(i).getEpgAds(amazonAccountInfo, placementName, state, null, 0);

            // Empty lists are skipped, so a later cache can still supply an ad.
            if(ads != null && ads.size() > 0) {
                return ads;
            }
        }

        return null;
    }
    
    /**
     * Get an EPG ad for the given station context.
     *
     * @param amazonAccountInfo what device to get the ad for
     * @param placementName what placement to get the ad for
     * @param state the connection to find an ad for
     * @param stationContexts a list of available intent uri contexts
     * @param currentChannelIndex index of the current channel in stationContexts
     *
     * @return an ad, or null if none can be found
     */
    @Deprecated
    public List<BlackbirdAd> getEpgAds(AmazonAccountInfo amazonAccountInfo, final String placementName, NetworkInfo.State state, List<StationContext> stationContexts, int currentChannelIndex) {

        // A missing list or an index outside 0..size-1 is rejected before any cache is asked. For
        // example, 3 contexts allow only indexes 0, 1 and 2.
        if (stationContexts == null || currentChannelIndex < 0 || currentChannelIndex >= stationContexts.size())
            return null;

        final int size = mCaches.size();

        for(int i = 0; i < size; ++i) {

            List<BlackbirdAd> ads = mCaches.get(i).getEpgAds(amazonAccountInfo, placementName, state, stationContexts, currentChannelIndex);

            if(ads != null && ads.size() > 0) {
                return ads;
            }
        }

        return null;
    }

    /**
     * Get a list of used and expired non-periodic refresh ads.
     *
     * @param currentTimeMillis the system's current time in millis
     * @return an empty list or the list of used and expired ads, ordered by each cache
     */
    public List<BlackbirdAd> getUsedAndExpiredAds(long currentTimeMillis) {

        final List<BlackbirdAd> usedAndExpiredAds = new ArrayList<>();

        final int size = mCaches.size();

        for(int i = 0; i < size; ++i) {

            // Results are joined in cache order. An ad reported by more than one cache appears
            // more than once.
            usedAndExpiredAds.addAll(mCaches.get(i).getUsedAndExpiredAds(currentTimeMillis));
        }

        return usedAndExpiredAds;
    }

    /**
     * Get list of ads that are eligible for periodic metrics report.
     *
     * @param currentTimeMillis the system's current time in millis
     * @return a list of Blackbird refresh-ads, ordered by each cache
     */
    public List<BlackbirdAd> getUsedAndExpiredAdsForPeriodicRefresh(long currentTimeMillis) {

        final List<BlackbirdAd> usedAndExpiredAds = new ArrayList<>();

        final int size = mCaches.size();

        for(int i = 0; i < size; ++i) {

        	usedAndExpiredAds.addAll(mCaches.get(i).getUsedAndExpiredAdsForPeriodicRefresh(currentTimeMillis));
        }

        return usedAndExpiredAds;
    }

    /**
     * Mark the given ad as used.
     *
     * @param blackbirdAd the ad to mark as used
     */
    public void markUsed(BlackbirdAd blackbirdAd) {

        final int size = mCaches.size();

        for(int i = 0; i < size; ++i) {

            // Sent to every cache, not just the one that served the ad.
            mCaches.get(i).markAdUsed(blackbirdAd);
        }
    }

    /**
     * Insert a list of ads into the cache. Ads are added to ALL the caches. We've handed ownership of the ad list to the caches.
     * You must NOT change the ad list or any of the ads therein as that would affect all the caches.
     *
     * @param ads the list of ads to insert
     */
    public void putAds(List<BlackbirdAd> ads) {

        final int size = mCaches.size();

        for(int i = 0; i < size; ++i) {

            // Every cache receives the same list instance, so later changes to the list or its ads
            // are seen by all caches.
            mCaches.get(i).insertAd(ads);
        }
    }

    /**
     * Remove the given ads from the cache.
     *
     * @param adStrings list of strings representing the ads to remove from the cache, in the form of: "<placementName>,<adRole>"
     */
    public void removeAds(List<String> adStrings) {

        for(String adString : adStrings) {

            // split drops trailing empty strings, so "Home," gives one part and is skipped. A
            // placement name that itself holds a comma gives three parts and is skipped as well.
            final String[] parts = adString.split(",");

            if(parts.length != 2) {
                continue;
            }

            final String placementName = parts[0];
            // The role text must match an AdRole's toString exactly, case included. An unknown
            // role skips the entry.
            final AdRole adRole = CacheUtils.getAdRoleFromString(parts[1]);

            if(adRole == null) {
                continue;
            }

            final int size = mCaches.size();

            for(int i = 0; i < size; ++i) {

                mCaches.get(i).removeAd(placementName, adRole);
            }
        }
    }
}
