package com.amazon.kso.sponsoredtiles.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * This is a HTTP response containing the sponsored tiles to be rendered in the UI.
 */
@NoArgsConstructor
@AllArgsConstructor
@Data
public class SponsoredTilesHttpResponse {
    /**
     * A unique ID that identifies this request.
     */
    private String aaxRequestId;

    /**
     * This is a list of sponsored tiles that has been fetched.
     */
    List<SponsoredTileAd> ads;
}
