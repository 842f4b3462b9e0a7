// Stand-in for the PMET metrics factory on the device: writes each recorded event to the Android
// log (tag "PMET") instead of handing it to the device's metrics service.
package com.amazon.client.metrics;

import android.content.Context;
import android.util.Log;

public class AndroidMetricsFactoryImpl implements MetricsFactory {
    private static final AndroidMetricsFactoryImpl INSTANCE = new AndroidMetricsFactoryImpl();

    public static MetricsFactory getInstance(Context context) {
        return INSTANCE;
    }

    @Override
    public void record(MetricEvent event) {
        Log.i("PMET", "record " + event);
    }
}
