/*
 * Outcome codes recorded as the result dimension of get-ad metrics, where each code string equals
 * its constant name.
 */
package com.amazon.kso.blackbird.metrics;

public enum GetAdResult {
    AD_RETURNED("AD_RETURNED"),
    NO_AD_FOUND("NO_AD_FOUND"),
    BAD_REQUEST("BAD_REQUEST"),
    INTERNAL_ERROR("INTERNAL_ERROR");

    private String code;

    GetAdResult(String code) {
        this.code = code;
    }

    public final String getCode() {
        return code;
    }
}
