// Stand-in for the Minerva client builder: builds an AmazonMinerva that writes every recorded
// event to the Android log (tag "Minerva"), so a run shows what was recorded.
package com.amazon.minerva.client.api;

import android.content.Context;
import android.util.Log;

public class AmazonMinervaClientBuilder {
    private String mRegion;

    public static AmazonMinervaClientBuilder standard(Context context) {
        return new AmazonMinervaClientBuilder();
    }

    public AmazonMinervaClientBuilder withRegion(String region) {
        mRegion = region;
        return this;
    }

    public AmazonMinerva build() {
        final String region = mRegion;
        return new AmazonMinerva() {
            @Override
            public void record(MetricEvent event) {
                Log.i("Minerva", "record [" + region + "] " + event);
            }

            @Override
            public void shutdown() {
                Log.i("Minerva", "shutdown [" + region + "]");
            }
        };
    }
}
