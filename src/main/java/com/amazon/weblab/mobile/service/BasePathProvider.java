package com.amazon.weblab.mobile.service;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells the service region of a marketplace.
 */
public class BasePathProvider {

    private static final Map<String, String> REGIONS = new HashMap<String, String>();

    static {
        for (String eu : new String[]{"A1F83G8C2ARO7P", "A1PA6795UKMFR9", "A13V1IB3VIYZZH", "A1RKKUPIHCS9HS",
                "APJ6JRA9NG5V4", "A21TJRUUN4KGV", "A1805IZSGTT6HS"}) {
            REGIONS.put(eu, "EU");
        }
        for (String fe : new String[]{"A1VC38T7YXB528", "A39IBJ37TRP1C6"}) {
            REGIONS.put(fe, "FE");
        }
    }

    /**
     * EU or FE for the marketplaces served there, NA for any other.
     */
    public String getRegion(String marketplaceId) {
        String region = REGIONS.get(marketplaceId);
        return region != null ? region : "NA";
    }
}
