package com.amazon.kso.sponsoredtiles.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Metric reporting details contained as part of the sponsored tiles response.
 */
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Data
public class MetricReportingDetails {
    /**
     * The ad impression tracking URL.
     */
    private String impressionUrl;

    /**
     * The click-tracking URL.
     */
    private String clickTrackingUrl;

    /**
     * The third party impression trackers.
     */
    private List<ThreePProvider> threePProviders;
}
