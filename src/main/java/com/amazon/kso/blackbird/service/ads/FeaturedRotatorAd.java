/*
 * Adds a logo image URL, bound to the JSON key "logoUrl", to the image fields it inherits from
 * StaticImageAd.
 */
package com.amazon.kso.blackbird.service.ads;

import android.os.Parcelable;
import android.support.annotation.Keep;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;

/**
 * A static image ad of the featured rotator, which also shows a logo.
 */
@Keep
@EqualsAndHashCode(callSuper = true)
public class FeaturedRotatorAd extends StaticImageAd {
    private static final String PROP_LOGO_URL = "logoUrl";

    /**
     * Android looks up a public static field named CREATOR on the concrete class when it unparcels
     * one.
     */
    public static final Parcelable.Creator<FeaturedRotatorAd> CREATOR = getCreator(FeaturedRotatorAd.class);

    @JsonProperty(PROP_LOGO_URL)
    private String mLogoUrl;

    /**
     * Leaves mLogoUrl null until JSON or setLogoUrl fills it in.
     */
    protected FeaturedRotatorAd() {
    }

    public void setLogoUrl(String logoUrl) {
        mLogoUrl = logoUrl;
    }
}
