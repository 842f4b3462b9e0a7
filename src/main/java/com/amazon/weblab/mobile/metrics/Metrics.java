package com.amazon.weblab.mobile.metrics;

/**
 * Names of the metrics the client records.
 */
public enum Metrics {
    WMCInitializationTime
}
