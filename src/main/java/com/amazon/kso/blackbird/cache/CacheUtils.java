package com.amazon.kso.blackbird.cache;

import com.amazon.kso.blackbird.service.ads.AdRole;
import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.amazon.kso.blackbird.service.ads.TileAd;

public class CacheUtils {

    /**
     * Returns the corresponding {@link AdRole} enum entry based on the String, if one exists, and null otherwise.
     *
     * @param roleString string representing the AdRole
     */
    protected static AdRole getAdRoleFromString(String roleString) {

        // Linear, case-sensitive match on toString. A null roleString matches nothing, so the
        // method returns null.
        for (AdRole adRole : AdRole.values()) {

            if (adRole.toString().equals(roleString)) {
                return adRole;
            }
        }

        return null;
    }

    /**
     * Returns true if the ad has a placement name and is not a tile ad for the
     * featured default inline placement.
     */
    protected static boolean isValidAd(BlackbirdAd adToValidate) {

        // Only tile ads are rejected for that placement; other ad types there still pass.
        return adToValidate != null
                && adToValidate.getPlacementName() != null
                && !(adToValidate instanceof TileAd && adToValidate.getPlacementName().equals("App.TV.Featured.Default.Inline"));
    }
}
