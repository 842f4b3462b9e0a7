/*
 * Holds three final strings and a flag, all set only through the @JsonCreator constructor, so a
 * context read from JSON comes back with the same values. Lombok generates the string getters and
 * an equality check over all four fields plus the base fields.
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
 * Context of the launcher, with the account it asks for.
 */
@Keep
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class LauncherAdRequestContext extends AdRequestContext {
    private static final String PROP_ACCOUNT = "account";
    private static final String PROP_PFM = "pfm";
    private static final String PROP_COR = "cor";
    /**
     * If this key is renamed, JSON written under the old key no longer binds, and the flag reads
     * as false.
     */
    private static final String PROP_IS_PRIME = "isPrime";

    public static final Parcelable.Creator<LauncherAdRequestContext> CREATOR = getCreator(LauncherAdRequestContext.class);

    private final String account;
    private final String pfm;
    private final String cor;
    private final boolean isPrime;

    @JsonCreator
    public LauncherAdRequestContext(@JsonProperty(PROP_ACCOUNT) String account,
                                    @JsonProperty(PROP_PFM) String pfm,
                                    @JsonProperty(PROP_COR) String cor,
                                    @JsonProperty(PROP_IS_PRIME) boolean isPrime) {
        this.account = account;
        this.pfm = pfm;
        this.cor = cor;
        this.isPrime = isPrime;
    }

    /**
     * Without this annotation Jackson would name the property "prime" from the is-prefix.
     */
    @JsonProperty(PROP_IS_PRIME)
    public boolean isPrime() {
        // Because this method is written out, Lombok's @Getter does not generate its own accessor
        // for the field.
        return isPrime;
    }
}
