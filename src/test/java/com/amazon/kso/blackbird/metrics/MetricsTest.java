/*
 * Checks that metrics recorded through the Metrics facade reach a bound metrics service on flush.
 * Robolectric binds the metrics service intent to StubMetricsService, then Metrics is initialised
 * and the main looper idled so the binding completes. One counter with a country field and one
 * timer are recorded and flushed. The test then polls up to 5 s for three received entries and
 * checks their program, source and rendered values.
 */
package com.amazon.kso.blackbird.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.amazon.kso.blackbird.stub.StubMetricsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MetricsTest {

    /** Counters and timers recorded through Metrics.getMetrics() reach the PMET metrics service on flush. */
    @Test
    public void recordedMetricsReachTheMetricsServiceOnFlush() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.amazon.client.metrics.bind").setPackage("com.amazon.client.metrics"),
                new ComponentName("com.amazon.client.metrics", "com.amazon.client.metrics.MetricsService"),
                new StubMetricsService());
        StubMetricsService.clearReceived();
        Metrics.init(RuntimeEnvironment.getApplication());
        // Runs the queued bind and connection callbacks before anything is recorded.
        shadowOf(Looper.getMainLooper()).idle();

        // With the "US" field this yields both the plain counter and a US-qualified one, so one
        // counter call plus one timer call produce the three entries asserted below
        // (getadattempt=2 and getadattempt:US=2).
        Metrics.getMetrics().recordCounterMetrics(
                BlackbirdMetrics.Blackbird.getMetricsWithFields(BlackbirdMetrics.Blackbird.GetAdAttempt, "US"), 2);
        // 5000000L is rendered as getadlatency=5.0 below, so the value is divided by one million
        // on its way to the service.
        Metrics.getMetrics().recordDurationMetrics(
                Collections.singletonList(BlackbirdMetrics.Blackbird.GetAdLatency), 5000000L);
        Metrics.flush();
        long end = System.currentTimeMillis() + 5000;
        // Stops once three entries arrive or after 5 s; the size assert then prints the received
        // list as its message.
        while (StubMetricsService.received().size() < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }

        List<String> received = StubMetricsService.received();
        assertEquals(received.toString(), 3, received.size());
        String all = received.toString();
        assertTrue(all, all.contains("program=KsoBlackbird source=" + BlackbirdMetrics.Blackbird.SOURCE_NAME));
        assertTrue(all, all.contains("[getadattempt=2 (CT"));
        assertTrue(all, all.contains("[getadattempt:US=2 (CT"));
        assertTrue(all, all.contains("[getadlatency=5.0 (TI"));
    }
}
