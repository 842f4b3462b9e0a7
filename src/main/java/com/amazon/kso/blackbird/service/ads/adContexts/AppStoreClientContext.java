/*
 * Holds the two final strings "pfm" and "cor", set only through its @JsonCreator constructor.
 * Unlike AppStoreAdRequestContext it has no account field, so any "account" key in the JSON is
 * ignored.
 */
package com.amazon.kso.blackbird.service.ads.adContexts;

import android.os.Parcelable;
import android.support.annotation.Keep;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Context of the app store as a client; it carries no account.
 */
@Keep
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class AppStoreClientContext extends AdRequestContext {
    private static final String PROP_PFM = "pfm";
    private static final String PROP_COR = "cor";

    public static final Parcelable.Creator<AppStoreClientContext> CREATOR = getCreator(AppStoreClientContext.class);

    private final String pfm;
    private final String cor;

    /**
     * Jackson builds every instance through this constructor, so an absent "pfm" or "cor" key
     * leaves that field null.
     */
    @JsonCreator
    public AppStoreClientContext(@JsonProperty(PROP_PFM) String pfm,
                                 @JsonProperty(PROP_COR) String cor) {
        this.pfm = pfm;
        this.cor = cor;
    }
}
