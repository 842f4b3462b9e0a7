/*
 * Holds marketplace id constants and two maps from ids to short codes. The static getNameForPFM
 * reads a merged map for the ACTIVE_PFM property from ArcusManager on each call and returns
 * "Other" for a null or unknown id. The instance map built by initActivePfmMap is a fixed table
 * reached through the lazily created singleton.
 */
package com.amazon.kso.blackbird.util;

import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AmazonMarketplace {
    public static final String US = "ATVPDKIKX0DER";
    public static final String UK = "A1F83G8C2ARO7P";
    public static final String DE = "A1PA6795UKMFR9";
    public static final String ES = "A1RKKUPIHCS9HS";
    public static final String FR = "A13V1IB3VIYZZH";
    public static final String IN = "A21TJRUUN4KGV";
    public static final String IT = "APJ6JRA9NG5V4";
    public static final String JP = "A1VC38T7YXB528";
    public static final String CA = "A2EUQ1WTGCTBG2";
    public static final String CN = "AAHKV2X7AFYLW";
    public static final String BR = "A2Q3Y263D00KWC";
    public static final String MX = "A1AM78C64UM0Y8";
    public static final String AU = "A39IBJ37TRP1C6";
    public static final String RU = "AD2EMQ3L3PG8S";
    public static final String NL = "A1805IZSGTT6HS";
    public static final String PL = "A1C3SOZRARQ6R3";
    public static final String SW = "A2NODRKZP88ZB9";
    public static final String UAE = "A2VIGQ35RCS4UG";
    public static final String TR = "A33AVAJ2PDY3EV";
    private static AmazonMarketplace marketplaceInstance;
    /**
     * Field initializers run during construction, so the table is built once per instance before
     * the constructor body.
     */
    private Map<String, String> activePfmMap = this.initActivePfmMap();


    private AmazonMarketplace() {
    }

    public static AmazonMarketplace getInstance() {
        // The instance is created on the first call and returned on every later call.
        if (marketplaceInstance == null)
            marketplaceInstance = new AmazonMarketplace();

        return marketplaceInstance;
    }

    public static String getNameForPFM(final String pfm) {
        if (pfm != null) {
            // The id is upper-cased with the default locale before lookup, so a lowercase id
            // matches an upper-case key.
            final String pfmLowerCase = pfm.toUpperCase(Locale.getDefault());
            Map<String, String> activePfmMap = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).
                    getDefaultAndArcusMergedMap(BlackbirdArcusManagedProperty.ACTIVE_PFM);
            if (activePfmMap.containsKey(pfmLowerCase)) {
                return activePfmMap.get(pfmLowerCase);
            }
        }
        // A null pfm and an id missing from the merged map both return this label.
        return "Other";
    }

    private Map<String, String> initActivePfmMap() {
        // Adds 19 entries, each keyed by a marketplace constant with the constant's own name as
        // its value, for example US maps to "US".
        Map<String, String> activePfmMap = new HashMap<>();
        activePfmMap.put(US, "US");
        activePfmMap.put(UK, "UK");
        activePfmMap.put(DE, "DE");
        activePfmMap.put(JP, "JP");
        activePfmMap.put(FR, "FR");
        activePfmMap.put(ES, "ES");
        activePfmMap.put(IN, "IN");
        activePfmMap.put(IT, "IT");
        activePfmMap.put(CA, "CA");
        activePfmMap.put(CN, "CN");
        activePfmMap.put(BR, "BR");
        activePfmMap.put(MX, "MX");
        activePfmMap.put(AU, "AU");
        activePfmMap.put(RU, "RU");
        activePfmMap.put(NL, "NL");
        activePfmMap.put(PL, "PL");
        activePfmMap.put(SW, "SW");
        activePfmMap.put(UAE, "UAE");
        activePfmMap.put(TR, "TR");
        return activePfmMap;
    }

    /**
     * Returns the field itself, so changes a caller makes show up for every user of the singleton.
     */
    public Map<String, String> getActivePfmMap() {
        return activePfmMap;
    }
}
