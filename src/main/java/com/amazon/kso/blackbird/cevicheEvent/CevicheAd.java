/*
 * Represents an ad reported from a ceviche event, with the same fields as BlackbirdAd and no
 * behavior of its own.
 */
package com.amazon.kso.blackbird.cevicheEvent;

import com.amazon.kso.blackbird.service.ads.AdRole;
import com.amazon.kso.blackbird.service.ads.BlackbirdAd;

public class CevicheAd extends BlackbirdAd {

    /**
     * Passes every value straight to BlackbirdAd without checking or changing it.
     */
    public CevicheAd(String placementName, AdRole role, long startTime, long endTime, String adId,
                     String adSlot, String creativeId, String adVariant, String adFormat,
                     String reportingMetadata, String additionalInformation) {
        super(placementName, role, startTime, endTime, adId,
                adSlot, creativeId, adVariant, adFormat,
                reportingMetadata, additionalInformation);
    }

    /**
     * For Jackson, which reads the ad back from the persisted queue.
     */
    private CevicheAd() {
    }

}
