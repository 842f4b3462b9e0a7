/*
 * Holds three final strings, set only through the @JsonCreator constructor. A context read from
 * JSON is therefore rebuilt with these values, and Lombok generates the getters and an equality
 * check over them plus the base fields.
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
 * Context of the app store asking for ads, with the account it asks for.
 */
@Keep
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class AppStoreAdRequestContext extends AdRequestContext {
    /**
     * These keys name the stored JSON values; if a key is renamed, older JSON fails to bind and
     * the field arrives as null, because ignoreUnknown drops the old key.
     */
    private static final String PROP_ACCOUNT = "account";
    private static final String PROP_PFM = "pfm";
    private static final String PROP_COR = "cor";

    public static final Parcelable.Creator<AppStoreAdRequestContext> CREATOR = getCreator(AppStoreAdRequestContext.class);

    private final String account;
    private final String pfm;
    private final String cor;

    /**
     * The fields are final and there is no no-arg constructor, so Jackson must build instances
     * here; a key that is absent passes null.
     */
    @JsonCreator
    public AppStoreAdRequestContext(@JsonProperty(PROP_ACCOUNT) String account,
                                    @JsonProperty(PROP_PFM) String pfm,
                                    @JsonProperty(PROP_COR) String cor) {
        this.account = account;
        this.pfm = pfm;
        this.cor = cor;
    }
}
