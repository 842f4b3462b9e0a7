/*
 * Maps a customer-of-record id to a marketplace value through one lazily created shared instance.
 * For each call, getPfmForCor builds a merged map of defaults plus remote overrides from
 * ArcusManager, then looks up the upper-cased id. It returns the mapped value if there is one, or
 * otherwise the pfm passed in.
 */
package com.amazon.kso.blackbird.util;

import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;
import com.amazon.kso.blackbird.log.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the customer of record to a Marketplace
 */
public class CorMarketplace {

    private Map<String, String> corToMarketplaceMap;
    private static final Logger log = new Logger(Constants.LOG_TAG + CorMarketplace.class.getSimpleName());
    /**
     * Created on the first getInstance call and returned by every call after that.
     */
    private static CorMarketplace corMarketplace;

    private CorMarketplace() {
        corToMarketplaceMap = initCorToPfmMap();
    }

    public static CorMarketplace getInstance(){
        if(corMarketplace == null) {
            corMarketplace = new CorMarketplace();
        }
        return corMarketplace;
    }

    /**
     * Always returns a new, empty HashMap, so getCorToMarketplaceMap hands back an empty mutable
     * map unless a caller adds entries.
     */
    private Map<String, String> initCorToPfmMap() {
        Map<String, String> corToPfmMap = new HashMap<String, String>();
        return corToPfmMap;
    }

    public Map<String, String> getCorToMarketplaceMap() {
        return corToMarketplaceMap;
    }

    /**
     * Maps the Customer of Record to a pfm
     * 
     * @return  the mapped pfm if we have aome mapping for the given corId, otherwise return pfm
     */
    public String getPfmForCor(final String corId, final String pfm) {

        if(corId != null) {
            // Keys are matched in upper case, so "abc" looks up "ABC". A null corId skips the
            // lookup entirely and the supplied pfm is returned unchanged.
            String corIdLower = corId.toUpperCase();
            // Fetched again on every call, so changes to the remote overrides show up without
            // rebuilding this singleton.
            Map<String, String> combinedCorToPfmMap = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getDefaultAndArcusMergedMap(BlackbirdArcusManagedProperty.COR_PFM);
            if(combinedCorToPfmMap.containsKey(corIdLower)) {
                log.debug("getPfm", "Overriding original pfm: " + pfm + " for cor: " + corId + " with new pfm: " + combinedCorToPfmMap.get(corIdLower));
                return combinedCorToPfmMap.get(corIdLower);
            }
        }

        return pfm;
    }
}
