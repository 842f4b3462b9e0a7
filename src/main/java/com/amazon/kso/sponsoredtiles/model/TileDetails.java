/*
 * Mutable holder for one tile's text, rating, review count and URLs, with Lombok-generated
 * accessors, equality and constructors.
 */
package com.amazon.kso.sponsoredtiles.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TileDetails {
    private String asin;
    /**
     * For this boolean field, Lombok names the accessors isAdult() and setAdult() rather than
     * getIsAdult().
     */
    private boolean isAdult;
    private String title;
    private String accessibilityText;
    private String shortSynopsis;
    private float stars;
    private int reviewCount;
    private String tvIconURL;
    private String tvBackgroundURL;
    private String intentUrl;
}
