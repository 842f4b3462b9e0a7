// Stand-in for the Minerva metrics upload client (com.amazon.minerva.client.api.AmazonMinerva):
// records each event to the Android log instead of uploading it.
package com.amazon.minerva.client.api;

public interface AmazonMinerva {
    void record(MetricEvent event);

    void shutdown();
}
