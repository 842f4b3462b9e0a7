/*
 * Immutable account record whose stored pfm is translated per country of residence when read,
 * while the region lookup uses the untranslated value.
 */
package com.amazon.kso.blackbird.account;

import com.amazon.kso.blackbird.util.AmazonRegion;
import com.amazon.kso.blackbird.util.AmazonRegionMarketPlace;
import com.amazon.kso.blackbird.util.CorMarketplace;

import lombok.Data;

@Data
public class AmazonAccountInfo {
    private final String account;
    private final String pfm;
    private final String cor;
    private final boolean guest;

    /**
     * Defaults guest to false.
     */
    public AmazonAccountInfo(String account, String pfm, String cor) {
        this(account, pfm, cor, false);
    }
    
    public AmazonAccountInfo(String account, String pfm, String cor, boolean guest) {
        this.account = account;
        this.pfm = pfm;
        this.cor = cor;
        this.guest = guest;
    }

    public String getPfm() {
        // the pfm provided by AmazonAccountManager is marketplace_id while getPfm() should output PFM.
        return CorMarketplace.getInstance().getPfmForCor(cor, pfm);
    }

    /**
     * Resolves the region from the raw pfm field, not getPfm()'s translated value; returns null
     * when no region matches.
     */
    public String getRegionId() {
        AmazonRegion amazonRegion = AmazonRegionMarketPlace.getAmazonRegion(pfm);
        if (amazonRegion != null) {
            return amazonRegion.getName();
        }
        return null;
    }
}
