package com.amazon.kso.sponsoredtiles.model;

import lombok.Data;

/**
 * This class contains the metadata about a sponsored tile.
 */
@Data
public class SponsoredTileAd {
    /**
     * This is the index of the tile in the UI where sponsored tile is rendered
     */
    private int slotIndex;

    /**
     * This is the slot-id which is associated with the UI placement and slot-index.
     */
    private int aaxSlotId;

    /**
     * A unique-identifier associated with this particular ad-instance
     */
    private String adId;

    /**
     * A unique-identifier associated with the parent creative.
     */
    private String creativeId;

    /**
     * The version of the creative.
     */
    private String creativeVersion;

    /**
     * The tile details describe how the sponsored tile should look like in the UI.
     */
    private TileDetails tileDetails;

    /**
     * The metric reporting details contain data about how to track impressions, clicks
     * and third party trackers.
     */
    private MetricReportingDetails metricReportingDetails;
}
