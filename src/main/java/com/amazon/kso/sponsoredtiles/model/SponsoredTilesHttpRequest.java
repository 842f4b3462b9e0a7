package com.amazon.kso.sponsoredtiles.model;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * This is a HTTP Request sent to fetch sponsored tiles
 */
@Value
@Builder
public class SponsoredTilesHttpRequest {
    /**
     * The names of the placements.
     */
    List<String> placementNames;

    /**
     * The SIS id sent to the service.
     */
    String sisId;

    /**
     * The device serial number sent to the service.
     */
    String dsn;

    /**
     *  Opt out status of the user.
     */
    boolean optOutStatus;

    /**
     * Test request flag.
     */
    boolean test;
}
