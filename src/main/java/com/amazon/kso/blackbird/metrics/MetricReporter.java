package com.amazon.kso.blackbird.metrics;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Receives method calls to send metrics data to a remote server. These methods do not expose any of
 * the details of the remote implementation. Therefore, this is separate from IMetricRecorder
 * interface, which exposes communication details with the remote server.
 */
public class MetricReporter implements IMetricsReporter {

    /**
     * Permits per second given to the MetricsService rate limiter. Each delivery attempt, retries
     * included, takes one permit.
     */
    private static final double METRIC_REPORT_TPS = 350;
    private static final long NANOS_PER_MILLI = 1000000L;
    private static final String THREAD_NAME = "MetricReporter";
    /**
     * Capacity passed to each of the two MetricDataManager buffers.
     */
    private static final int TIMER_METRIC_COUNT = 512;

    private static final String TAG = MetricReporter.class.getName();

    /**
     * The first report runs 120000 ms after start. With a fixed delay, each later report starts
     * 90000 ms after the previous one ends.
     */
    private static final long INITIAL_DELAY_MS = TimeUnit.SECONDS.toMillis(2 * 60);
    private static final long REPORT_PERIOD_MS = TimeUnit.SECONDS.toMillis(90);
    private static final long SHUTDOWN_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(2);
    /**
     * Longest time a recording call blocks on the front lock. After that the metric is dropped and
     * logged.
     */
    private static final long METRIC_RECORD_TIMEOUT_MS = TimeUnit.MILLISECONDS.toMillis(200);

    private final IMetricRecorder mMetricRecorder;
    private MetricDataManager mFrontBuffer;
    private MetricDataManager mBackBuffer;
    private final ScheduledExecutorService mBackgroundReporter;
    /**
     * Set by start and cleared by shutdown. The periodic task checks it, so a run already queued
     * does nothing after shutdown.
     */
    final AtomicBoolean mRunning;
    private final ReentrantLock mFrontBufferLock;
    private final ReentrantLock mBackBufferLock;

    /*
     * Allow for a public/private mechanism without trying to have everything
     * be private static. Simply provide our own use as this is still self
     * contained.
     */
    MetricReporter(
            IMetricRecorder metricRecorder,
            ScheduledExecutorService metricsReporterExecutor,
            int timerBufferSize) {
        mMetricRecorder = metricRecorder;
        mFrontBuffer = new MetricDataManager(timerBufferSize);
        mBackBuffer = new MetricDataManager(timerBufferSize);
        mBackgroundReporter = metricsReporterExecutor;
        mRunning = new AtomicBoolean(false);

        mFrontBufferLock = new ReentrantLock();
        mBackBufferLock = new ReentrantLock();
    }

    /**
     * Public facing creation option allowing for pre-configured defaults.
     * 
     * @param applicationContext The application context is required to connect to the local metrics service.
     * @param serviceName The program name this recorder reports metrics under.
     * @return The configured MetricReporter
     */
    public static MetricReporter create(Context applicationContext, String serviceName) {
        MetricsService metricService = new MetricsService(applicationContext, serviceName, METRIC_REPORT_TPS);
        ScheduledExecutorService backgroundExecutor = Executors
                        .newSingleThreadScheduledExecutor(new ThreadFactory() {
                            @Override
                            public Thread newThread(Runnable r) {
                                Thread reporterThread = new Thread(r, THREAD_NAME);
                                // Reporting runs at a low priority
                                reporterThread.setPriority(Thread.MIN_PRIORITY + 1);
                                return reporterThread;
                            }
                        });

        return new MetricReporter(metricService, backgroundExecutor, TIMER_METRIC_COUNT);
    }

    /**
     * start this reporter up.
     */
    @Override
    public void start() {
        Log.i(TAG, "Starting MetricReporter");
        // getAndSet ensures repeated start calls schedule the task only once. After shutdown the
        // executor is already shut down, so a later start would have its schedule rejected.
        if (!mRunning.getAndSet(true)) {
            Runnable metricReport = new Runnable() {
                @Override
                public void run() {
                    if (mRunning.get()) {
                        reportMetrics();
                    }
                }
            };
            mBackgroundReporter.scheduleWithFixedDelay(metricReport, INITIAL_DELAY_MS,
                            REPORT_PERIOD_MS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Push out any metrics data that has not yet been uploaded.
     * <p>
     * Queues a final report of the front buffer on the background executor, then shuts the
     * executor down, waiting a limited time for it to finish.
     * </p>
     */
    @Override
    public void shutdown() {
        // Only the first shutdown call gets past here.
        if (!mRunning.getAndSet(false)) {
            // already shutdown, just return
            return;
        }

        // TODO: if the goal is to guarantee the last metrics complete, then this is
        // not sufficient.
        Runnable finalFrontProcess = new Runnable() {
            @Override
            public void run() {
                mFrontBufferLock.lock();
                try {
                    mFrontBuffer.report(mMetricRecorder);
                } finally {
                    mFrontBufferLock.unlock();
                }
            }
        };
        // Queued before shutdown() so the executor still accepts it. A periodic run still in the
        // queue finds mRunning false and skips.
        mBackgroundReporter.execute(finalFrontProcess);
        mBackgroundReporter.shutdown();
        try {
            // Waits up to 2000 ms for the final report, then interrupts and waits up to another
            // 2000 ms. This call blocks for about 4000 ms at most.
            boolean success = mBackgroundReporter.awaitTermination(SHUTDOWN_TIMEOUT_MS,
                            TimeUnit.MILLISECONDS);
            if (!success) {
                mBackgroundReporter.shutdownNow();
                mBackgroundReporter.awaitTermination(SHUTDOWN_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                Log.e(TAG, "Was unable to shutdown, metrics have been lost");
            } else {
                Log.i(TAG, "Metrics shutdown successfully");
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "Interrupt while shutting down metrics");
        }
    }

    /**
     * Queues a report of the recorded metrics on the background reporter; does nothing unless
     * started and not shut down.
     */
    @Override
    public void flush() {
        try {
            mBackgroundReporter.execute(new Runnable() {
                @Override
                public void run() {
                    if (mRunning.get()) {
                        reportMetrics();
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            // The executor is shut down, so there is nothing to report.
        }
    }

    /**
     * On the report thread swap the front and back buffers, so new events go into the other
     * buffer, then share the swapped-out data with the consumer.
     */
    private void reportMetrics() {
        boolean holdingFrontLock = false;
        boolean holdingBackLock = false;
        // Front is always locked before back here. The other paths take only the front lock, so no
        // path holds back while waiting for front.
        mFrontBufferLock.lock();
        try {
            holdingFrontLock = true;
            mBackBufferLock.lock();
            holdingBackLock = true;
            MetricDataManager prevFrontBuffer = mFrontBuffer;
            // The swap happens under both locks, so no recorder writes into a buffer while it
            // changes roles.
            mFrontBuffer = mBackBuffer;
            mBackBuffer = prevFrontBuffer;
            // This lock is impediment to timely recording of events made from the UI thread. This
            // release before processing reduces but does not eliminate that impact.
            mFrontBufferLock.unlock();
            holdingFrontLock = false;
            // The back lock stays held for the whole report, so the buffer being drained cannot be
            // swapped back to the front meanwhile.
            mBackBuffer.report(mMetricRecorder);
        } finally {
            // The flags track which locks this thread still holds, so an exception from the swap
            // or the report releases exactly those.
            if (holdingFrontLock) {
                // if no cause, allow this error to be thrown from finally, nothing else to do
                // anyway.
                mFrontBufferLock.unlock();
            }
            if (holdingBackLock) {
                mBackBufferLock.unlock();
            }
        }
    }

    @Override
    public void recordTimerMetric(MetricDef metricDef, long startTimeInNano) {
        // startTimeInNano must come from System.nanoTime. A value from another clock gives a
        // meaningless duration.
        long durationInNano = System.nanoTime() - startTimeInNano;
        // Integer division, so 1999999 ns logs as 1ms.
        Log.i(TAG, "Recording timer metrics: " + metricDef.mMetricName.toString() + " " + durationInNano / NANOS_PER_MILLI + "ms");
        recordDurationMetric(metricDef, durationInNano);
    }

    @Override
    public void recordDurationMetric(MetricDef metricDef, long durationInNano) {
        try {
            // A timed wait instead of lock(), so a caller blocks at most 200 ms while a swap holds
            // the lock.
            if (mFrontBufferLock.tryLock(METRIC_RECORD_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                try {
                    mFrontBuffer.addTime(metricDef, durationInNano);
                } finally {
                    // In finally so the log and the unlock happen even if addTime throws.
                    Log.i(TAG, "Recording duration metrics: " + metricDef.mMetricName.toString() + " " + durationInNano / NANOS_PER_MILLI + "ms");
                    mFrontBufferLock.unlock();
                }
            } else {
                // Timed out: the metric is dropped, not retried.
                noteMetricRecordError(metricDef, false);
            }
        } catch (InterruptedException e) {
            // Interrupted while waiting: the metric is dropped.
            noteMetricRecordError(metricDef, true);
        }
    }

    @Override
    public void recordCounterMetric(MetricDef metricDef, int repeat) {
        try {
            if (mFrontBufferLock.tryLock(METRIC_RECORD_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                try {
                    mFrontBuffer.addCounter(metricDef, repeat);
                } finally {
                    Log.i(TAG, "Recording counter metrics: " + metricDef.mMetricName.toString() + " " + repeat);
                    mFrontBufferLock.unlock();
                }
            } else {
                noteMetricRecordError(metricDef, false);
            }
        } catch (InterruptedException e) {
            noteMetricRecordError(metricDef, true);
        }
    }

    /**
     * Timeouts log through Log.wtf and interrupts through Log.e. A lock's toString shows whether
     * it is held and by which thread, which helps trace contention.
     */
    private void noteMetricRecordError(MetricDef metricDef, boolean interrupt) {
        StringBuilder message = new StringBuilder(
                        "Could not record metric, metric system unavailable");
        message.append(" metric:");
        message.append(metricDef.mSourceName);
        message.append(" frontLock:");
        message.append(mFrontBufferLock.toString());
        message.append(" backLock:");
        message.append(mBackBufferLock.toString());
        message.append(" isInterrupt:");
        message.append(interrupt);
        if (interrupt) {
            Log.e(TAG, message.toString());
        } else {
            Log.wtf(TAG, message.toString());
        }
    }

    @Override
    public void recordCounterMetric(MetricDef metricDef) {
        recordCounterMetric(metricDef, 1);
    }

}
