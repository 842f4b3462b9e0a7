package com.amazon.kso.blackbird.service.ads;

import android.os.Parcelable;
import android.support.annotation.Keep;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;

/**
 * An ad in one tile of a row. Whether it is the placement's default ad comes with the ad JSON.
 */
@Keep
@EqualsAndHashCode(callSuper = true)
public class TileAd extends BlackbirdAd {
    private static final String PROP_TILE_POSITION = "tilePosition";
    private static final String PROP_IS_DEFAULT_AD = "isDefaultAd";

    public static final Parcelable.Creator<TileAd> CREATOR = getCreator(TileAd.class);

    @JsonProperty(PROP_TILE_POSITION)
    private int mTilePosition;

    @JsonProperty(PROP_IS_DEFAULT_AD)
    private boolean mIsDefaultTileAd;

    protected TileAd() {
    }

    public int getTilePosition() {
        return mTilePosition;
    }

    /**
     * Without this annotation Jackson would name the property "defaultAd" from the is-prefix.
     */
    @JsonProperty(PROP_IS_DEFAULT_AD)
    public boolean isDefaultAd() {
        return mIsDefaultTileAd;
    }
}
