/*
 * Pairs each region constant with a short name and a base site URL.
 */
package com.amazon.kso.blackbird.util;

/**
 * Amazon region enum.
 */
public enum AmazonRegion {
    EU("EU", "https://www.amazon.co.uk"),
    NA("NA", "https://www.amazon.com"),
    FE("FE", "https://www.amazon.co.jp"),
    CN("CN", "https://www.amazon.cn");

    private final String url;
    private final String name;

    /**
     * Parameters come as name then url, so constants list the name first.
     */
    private AmazonRegion(String name, String url) {
        this.url = url;
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    public final String getUrl() {
        return url;
    }
}
