/*
 * Resolves marketplace ids to region constants. Both static lookups upper-case the id and read a
 * merged map for the AMAZON_REGION_MARKETPLACE property from ArcusManager on each call.
 * getAmazonRegion returns null for an unknown id, while getAmazonRegionUrl falls back to NA's URL.
 * The fixed table from initAmazonRegionMarketplaceMap is only exposed through
 * getRegionMarketplaceMap; neither static lookup reads it.
 */
package com.amazon.kso.blackbird.util;

import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * map marketplace id to Amazon region. This user-defined map is being pulled out from Arcus.
 */
public class AmazonRegionMarketPlace {
    private static AmazonRegionMarketPlace regionMarketPlaceInstance;
    private Map<String, String> amazonRegionMarketplaceMap = this.initAmazonRegionMarketplaceMap();

    private AmazonRegionMarketPlace() {
    }

    /**
     *  Get amazon region by marketplace id
     * @param marketplaceId one of the Amazon marketplace id
     * @return if content region is not found, return null
     */
    public static AmazonRegion getAmazonRegion(String marketplaceId) {
        if (marketplaceId != null) {
            // toUpperCase uses the default locale, so mixed-case ids match upper-case map keys.
            String marketplaceIdUpperCase = marketplaceId.toUpperCase();
            final String region = getRegionMap().get(marketplaceIdUpperCase);
            if (region != null) {
                // valueOf is case-sensitive and throws IllegalArgumentException if the mapped
                // value is not a constant name (EU, NA, FE, CN), so a bad map value is an
                // exception rather than null.
                return AmazonRegion.valueOf(region);
            }
        }
        return null;
    }

    /**
     * Get amazon URL region by marketplace id
     * @param marketplaceId
     * @return amazon URL region; if content region is not found, return amazon NA region endpoint
     */
    public static String getAmazonRegionUrl(String marketplaceId) {
        // For example, a null id or one with no map entry resolves to NA and returns NA's URL.
        AmazonRegion region;
        if (marketplaceId != null) {
            final String marketplaceIdUpperCase = marketplaceId.toUpperCase();
            final String regionStr = getRegionMap().get(marketplaceIdUpperCase);
            if (regionStr != null) {
                // As in getAmazonRegion, a map value that names no constant throws instead of
                // falling back to NA.
                region =  AmazonRegion.valueOf(regionStr);
            } else {
                region = AmazonRegion.NA;
            }
        } else {
            region = AmazonRegion.NA;
        }
        return region.getUrl();
    }

    public static AmazonRegionMarketPlace getInstance() {
        if (regionMarketPlaceInstance == null)
            regionMarketPlaceInstance = new AmazonRegionMarketPlace();

        return regionMarketPlaceInstance;
    }

    /**
     * Fetched fresh on each call, with no caching in this class.
     */
    private static Map<String, String> getRegionMap() {
        return ArcusManager.getInstance(ArcusManagerType.BLACKBIRD)
                .getDefaultAndArcusMergedMap(BlackbirdArcusManagedProperty.AMAZON_REGION_MARKETPLACE);
    }

    private Map<String, String> initAmazonRegionMarketplaceMap() {
        // Holds 15 entries; PL, SW, UAE and TR have no region here.
        Map<String, String> amazonRegionMarketplaceMap = new HashMap<>();
        amazonRegionMarketplaceMap.put(AmazonMarketplace.US, "NA");
        amazonRegionMarketplaceMap.put(AmazonMarketplace.UK, "EU");
        amazonRegionMarketplaceMap.put(AmazonMarketplace.DE, "EU");
        amazonRegionMarketplaceMap.put(AmazonMarketplace.FR, "EU");
        amazonRegionMarketplaceMap.put(AmazonMarketplace.ES, "EU");
        amazonRegionMarketplaceMap.put(AmazonMarketplace.IN, "EU");
        amazonRegionMarketplaceMap.put(AmazonMarketplace.IT, "EU");
        amazonRegionMarketplaceMap.put(AmazonMarketplace.JP, "FE");
        amazonRegionMarketplaceMap.put(AmazonMarketplace.CA, "NA");
        amazonRegionMarketplaceMap.put(AmazonMarketplace.CN, "CN");
        amazonRegionMarketplaceMap.put(AmazonMarketplace.BR, "NA");
        amazonRegionMarketplaceMap.put(AmazonMarketplace.MX, "NA");
        amazonRegionMarketplaceMap.put(AmazonMarketplace.AU, "FE");
        amazonRegionMarketplaceMap.put(AmazonMarketplace.RU, "FE");
        amazonRegionMarketplaceMap.put(AmazonMarketplace.NL, "EU");
        return amazonRegionMarketplaceMap;
    }

    /**
     * Returns the field itself rather than a copy.
     */
    public Map<String, String> getRegionMarketplaceMap() {
        return amazonRegionMarketplaceMap;
    }
}
