// Stand-in for the PMET periodic reporter: keeps its own event and the tracked ones, and at each
// period (and at shutdown) records every event that holds values through the factory, then empties
// it.
package com.amazon.client.metrics;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PeriodicMetricReporterImpl {
    private final MetricsFactory mFactory;
    private final MetricEvent mMetricEvent;
    private final List<MetricEvent> mTracked = new CopyOnWriteArrayList<>();
    private ScheduledExecutorService mScheduler;

    public PeriodicMetricReporterImpl(MetricsFactory factory, String program, String source) {
        mFactory = factory;
        mMetricEvent = createTrackedMetricEvent(program, source);
    }

    public MetricEvent getMetricEvent() {
        return mMetricEvent;
    }

    public MetricEvent createTrackedMetricEvent(String program, String source) {
        MetricEvent event = new MetricEvent(program, source);
        mTracked.add(event);
        return event;
    }

    public void stopTrackingMetricEvent(MetricEvent event) {
        mTracked.remove(event);
    }

    public synchronized void startRecordingPeriodically(long period, TimeUnit unit) {
        mScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "PeriodicMetricReporter");
            thread.setDaemon(true);
            return thread;
        });
        mScheduler.scheduleAtFixedRate(this::recordAll, period, period, unit);
    }

    public synchronized void shutdown() {
        if (mScheduler != null) {
            mScheduler.shutdown();
            mScheduler = null;
        }
        recordAll();
    }

    private void recordAll() {
        for (MetricEvent event : mTracked) {
            synchronized (event) {
                if (!event.isEmpty()) {
                    mFactory.record(event);
                    event.clear();
                }
            }
        }
    }
}
