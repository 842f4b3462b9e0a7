package com.amazon.weblab.mobile.metrics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Metrics recorded and not yet flushed; a flush writes them to the log.
 */
public final class MobileWeblabMetric {

    private static final List<String> sPending = new ArrayList<String>();

    private MobileWeblabMetric() {
    }

    static synchronized void record(String metric) {
        sPending.add(metric);
    }

    public static synchronized void flushMetrics() {
        for (String metric : sPending) {
            Log.i("MWAC", "metric " + metric);
        }
        sPending.clear();
    }
}
