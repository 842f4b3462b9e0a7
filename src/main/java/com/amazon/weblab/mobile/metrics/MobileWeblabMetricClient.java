package com.amazon.weblab.mobile.metrics;

import android.content.Context;

import java.util.Locale;

/**
 * Records metrics tagged with the application package and the service region; they wait in
 * MobileWeblabMetric until flushed.
 */
public class MobileWeblabMetricClient implements IMobileWeblabMetricClient {

    private final String mPackageName;
    private final String mRegion;

    public MobileWeblabMetricClient(Context context, String packageName, String region) {
        mPackageName = packageName;
        mRegion = region;
    }

    @Override
    public void recordTimer(Metrics metric, long value, boolean flushNow) {
        MobileWeblabMetric.record(String.format(Locale.US, "%s=%d package=%s region=%s", metric, value,
                mPackageName, mRegion));
        if (flushNow) {
            MobileWeblabMetric.flushMetrics();
        }
    }
}
