/*
 * Holds the one image URL, bound to the JSON key "imageUrl", on top of the fields of BlackbirdAd;
 * FeaturedRotatorAd builds on it.
 */
package com.amazon.kso.blackbird.service.ads;

import android.os.Parcelable;
import android.support.annotation.Keep;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;

/**
 * The "LauncherAd" type of the ad JSON: an ad shown as one image.
 */
@Keep
@EqualsAndHashCode(callSuper = true)
public class StaticImageAd extends BlackbirdAd {
    private static final String PROP_IMAGE_URL = "imageUrl";

    /**
     * This CREATOR is used when the parcel names this class; a subclass declares its own.
     */
    public static final Parcelable.Creator<StaticImageAd> CREATOR = getCreator(StaticImageAd.class);

    @JsonProperty(PROP_IMAGE_URL)
    private String mImageUrl;

    /**
     * Leaves mImageUrl null until JSON or setImageUrl fills it in.
     */
    protected StaticImageAd() {
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }
}
