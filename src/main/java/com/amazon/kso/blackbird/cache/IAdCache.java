package com.amazon.kso.blackbird.cache;

import android.net.NetworkInfo;

import com.amazon.kso.blackbird.account.AmazonAccountInfo;
import com.amazon.kso.blackbird.service.StationContext;
import com.amazon.kso.blackbird.service.ads.AdRole;
import com.amazon.kso.blackbird.service.ads.BlackbirdAd;

import java.util.List;

/**
 * Interface for Blackbird ad caches.
 */
public interface IAdCache {

    /**
     * Run before destroying cache object.
     */
    void cleanup();

    /**
     * Clear all caches of both ads and metadata.
     */
    void clear();

    /**
     * Get an ad.
     *
     * @param placementName what placement to get the ad for
     * @param amazonAccountInfo what device to get the ad for
     *
     * @return the ad, or null if not found
     */
    List<BlackbirdAd> getAds(final String placementName, final AmazonAccountInfo amazonAccountInfo);

    /**
     * Get an EPG ad.
     *
     * @param amazonAccountInfo what device to get the ad for
     * @param placementName if any to rotate ads for, null if there is no 'active' channel
     * @param state the connection to find an ad for
     * @param stationContexts a list of available intent uri contexts
     * @param currentChannelIndex if there is an 'active' channel, its index in the stationContexts list
     *
     * @return the EPG ad, or null if not found
     */
    List<BlackbirdAd> getEpgAds(AmazonAccountInfo amazonAccountInfo, String placementName, NetworkInfo.State state, List<StationContext> stationContexts, int currentChannelIndex);

    /**
     * Get a list of used and expired ads.
     *
     * @param currentTimeMillis the system's current time in millis
     * @return an empty list or the list of used and expired ads
     */
    List<BlackbirdAd> getUsedAndExpiredAds(long currentTimeMillis);

    /**
     * Get list of ads that are eligible for periodic metrics report.
     *
     * @param currentTimeMillis the system's current time in millis
     * @return a list of Blackbird refresh-ads
     */
    List<BlackbirdAd> getUsedAndExpiredAdsForPeriodicRefresh(long currentTimeMillis);

    /**
     * Mark the given ad as used.
     *
     * @param blackbirdAd the ad to mark as used
     */
    void markAdUsed(BlackbirdAd blackbirdAd);

    /**
     * Insert ad. Must NOT modify ads after calling as that may cause data corruption on multiple instances of the cache (i.e. AdCacheContext)
     *
     * @param ads the list of ads to insert to the cache
     */
    void insertAd(List<? extends BlackbirdAd> ads);

    /**
     * Remove the given ad.
     *
     * @param placementName placement name of ad to remove
     * @param adRole AdRole of ad to remove
     */
    void removeAd(String placementName, AdRole adRole);
}
