/*
 * Collects metrics on caller threads into a front buffer and reports them from a single background
 * thread to an IMinervaMetricRecorder. Each record call filters by metric name, then adds under
 * the front lock with a 500 ms wait limit, dropping and logging the sample if the lock is not
 * obtained. reportMetrics swaps the front and back MinervaMetricDataManager instances so recording
 * can go on while old data is sent. Scheduled and flushed reports run only between start and
 * shutdown; shutdown sends what remains in the front buffer and stops the executor.
 */
package com.amazon.kso.blackbird.minerva;

import android.content.Context;

import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.util.Utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class MinervaMetricReporter implements IMinervaMetricsReporter
{
    private static final Logger log = new Logger("bbmetrics.MinervaMetricReporter");
    /**
     * These size each primary and overflow buffer inside MinervaMetricDataManager; they are not an
     * overall limit.
     */
    private static final int COUNTER_METRIC_COUNT = 2048;
    private static final int TIMER_METRIC_COUNT = 512;
    /**
     * The first report comes 120 s after start, then 90 s pass between the end of one report and
     * the start of the next, as scheduleWithFixedDelay measures it.
     */
    private static final long INITIAL_DELAY_MS = TimeUnit.SECONDS.toMillis(120L);
    private static final long REPORT_PERIOD_MS = TimeUnit.SECONDS.toMillis(90L);
    private static final long SHUTDOWN_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(2L);
    /**
     * How long a record call waits for the front lock before giving up on the sample.
     */
    private static final long METRIC_RECORD_TIMEOUT_MS = TimeUnit.MILLISECONDS.toMillis(500L);
    private static final String THREAD_NAME = "MinervaMetricReporter";

    /**
     * Set by start and cleared by shutdown; scheduled and flushed tasks check it before reporting.
     */
    final AtomicBoolean mRunning;
    private final IMinervaMetricRecorder mMetricRecorder;
    private final ScheduledExecutorService mBackgroundReporter;

    private final ReentrantLock mBackBufferLock;
    private final ReentrantLock mFrontBufferLock;

    private MinervaMetricDataManager mFrontBuffer;
    private MinervaMetricDataManager mBackBuffer;


    MinervaMetricReporter(IMinervaMetricRecorder metricRecorder, ScheduledExecutorService scheduledExecutorService,
                          int countersSize, int timerSize) {
        mMetricRecorder = metricRecorder;
        mFrontBuffer = new MinervaMetricDataManager(countersSize, timerSize);
        mBackBuffer = new MinervaMetricDataManager(countersSize, timerSize);
        mBackgroundReporter = scheduledExecutorService;
        mRunning = new AtomicBoolean(false);
        mFrontBufferLock = new ReentrantLock();
        mBackBufferLock = new ReentrantLock();
    }

    public static MinervaMetricReporter create(Context context) {
        IMinervaMetricRecorder minervaMetricRecorder = new MinervaMetricsService(context);
        int countersSize = COUNTER_METRIC_COUNT;
        int timerSize = TIMER_METRIC_COUNT;

        ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            public final Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, THREAD_NAME);
                // Priority 2 is below Thread.NORM_PRIORITY (5), so the reporting thread runs at
                // lower priority than normal threads.
                thread.setPriority(2);
                return thread;
            }
        });

        return new MinervaMetricReporter(minervaMetricRecorder, executorService, countersSize, timerSize);
    }

    private void noteMetricRecordError(MinervaMetricDef minervaMetricDef, boolean isInterruptException) {
        java.lang.String metricName = minervaMetricDef.getMetricName();
        String frontLockString = mFrontBufferLock.toString();
        String backLockString = mBackBufferLock.toString();

        log.error("noteMetricRecordError", "Could not record metric, metric system unavailable metric:" + metricName + " frontLock:" + frontLockString
                + " backLock:" + backLockString + " isInterrupt:" + isInterruptException);
    }

    // Swaps front and back buffers, releases the front lock early and reports the old front buffer.
    private void reportMetrics() {
        // Tells the outer finally whether it still owns the front lock, since the lock is released
        // inside the try once the swap is done.
        boolean frontLocked = true;
        this.mFrontBufferLock.lock();
        try {
            // Locks are taken front then back; any code needing both must keep this order to avoid
            // deadlock with this method.
            this.mBackBufferLock.lock();
            try {
                MinervaMetricDataManager minervaMetricDataManager = mFrontBuffer;
                this.mFrontBuffer = this.mBackBuffer;
                this.mBackBuffer = minervaMetricDataManager;
                this.mFrontBufferLock.unlock();
                frontLocked = false;
                // Only the back lock is held while reporting, so record calls proceed on the new
                // front buffer meanwhile. MinervaMetricDataManager.report clears the old buffer,
                // leaving it empty for the next swap.
                this.mBackBuffer.report(this.mMetricRecorder);
            } finally {
                this.mBackBufferLock.unlock();
            }
        } finally {
            if (frontLocked) {
                this.mFrontBufferLock.unlock();
            }
        }
    }

    /**
     * Returns false when the feature is off and true when it is on for all metrics; otherwise the
     * list decides. As a deny list, a listed metric is dropped (true ^ b is just the negation of
     * b). When toggled into an allow list, only listed metrics pass.
     */
    private boolean shouldReportMetric(String metricName) {
        if (!Utils.isMinervaFeatureOn()) {
            return false;
        }
        if (Utils.isMinervaTurnedOnForAll()) {
            return true;
        }
        boolean isMetricOnDenyList = Utils.isMetricOnMinervaDenyList(metricName);
        if (Utils.toggleMinervaDenyToAllowList()) {
            return isMetricOnDenyList;
        }
        return true ^ isMetricOnDenyList;
    }

    /**
     * Queues a one-off report on the background thread instead of reporting on the caller; the
     * task does nothing unless mRunning is set.
     */
    public void flush() {
        try {
            mBackgroundReporter.execute(new Runnable()
            {
                public void run()
                {
                    if (mRunning.get())
                    {
                        reportMetrics();
                    }
                }
            });
        } catch (RejectedExecutionException ignored) {
            // The executor has been shut down, so there is nothing to flush.
        }
    }

    public void recordCounterMetric(MinervaMetricDef metricDef) {
        recordCounterMetric(metricDef, 1);
    }

    /**
     * A null definition, or one filtered out by shouldReportMetric, is ignored. Otherwise the
     * delta goes into whichever buffer is front at the moment the lock is obtained.
     */
    public void recordCounterMetric(MinervaMetricDef metricDef, int delta) {
        if (metricDef == null) {
            return;
        }
        if (!shouldReportMetric(metricDef.getMetricName())) {
            return;
        }
        // Iterates a one-element list, so the body runs once for the given definition.
        for (MinervaMetricDef target : Arrays.asList(metricDef)) {
            try {
                if (this.mFrontBufferLock.tryLock(METRIC_RECORD_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                    try {
                        this.mFrontBuffer.addCounter(target, delta);
                    } finally {
                        this.mFrontBufferLock.unlock();
                    }
                } else {
                    noteMetricRecordError(target, false);
                }
            } catch (InterruptedException unused) {
                noteMetricRecordError(target, true);
            }
        }
    }

    public void recordCounterMetrics(Collection<MinervaMetricDef> collection) {
        recordCounterMetrics(collection, 1);
    }

    public void recordCounterMetrics(Collection<MinervaMetricDef> collection, int delta) {
        for (MinervaMetricDef minervaMetricDef : collection) {
            recordCounterMetric(minervaMetricDef, delta);
        }
    }

    /**
     * Uses the same filtering and locking as recordCounterMetric, but stores the duration as
     * milliseconds through addTime; each call keeps its own sample instead of being summed.
     */
    public void recordDurationMetric(MinervaMetricDef minervaMetricDef, long durationNanos) {
        if (!shouldReportMetric(minervaMetricDef.getMetricName())) {
            return;
        }
        for (MinervaMetricDef target : Arrays.asList(minervaMetricDef)) {
            try {
                if (this.mFrontBufferLock.tryLock(METRIC_RECORD_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                    try {
                        this.mFrontBuffer.addTime(target, durationNanos);
                    } finally {
                        this.mFrontBufferLock.unlock();
                    }
                } else {
                    noteMetricRecordError(target, false);
                }
            } catch (InterruptedException unused) {
                noteMetricRecordError(target, true);
            }
        }
    }

    @Override
    public void recordDurationMetrics(Collection<MinervaMetricDef> collection, long durationNanos) {
        for (MinervaMetricDef minervaMetricDef : collection) {
            recordDurationMetric(minervaMetricDef, durationNanos);
        }
    }

    /**
     * Measures from startTimeNanos to now with System.nanoTime, so the start must come from the
     * same clock; a start 3,000,000 ns earlier records 3.0 ms.
     */
    public void recordTimerMetric(MinervaMetricDef minervaMetricDef, long startTimeNanos) {
        recordDurationMetric(minervaMetricDef, Long.valueOf(System.nanoTime() - startTimeNanos));
    }

    public void recordTimerMetrics(Collection<MinervaMetricDef> collection, long startTimeNanos) {
        for (MinervaMetricDef minervaMetricDef : collection) {
            recordTimerMetric(minervaMetricDef, startTimeNanos);
        }
    }

    /**
     * Runs only for the call that flips mRunning from true to false. That call queues a final
     * report of the front buffer, then waits up to 2 s for the executor; if it has not stopped, it
     * forces it down, waits 2 s more and logs that metrics were lost.
     */
    public void shutdown() {
        if (this.mRunning.getAndSet(false)) {
            this.mBackgroundReporter.execute(new Runnable()
            {
                public void run()
                {
                    mFrontBufferLock.lock();
                    try {
                        mFrontBuffer.report(mMetricRecorder);
                    } finally {
                        mFrontBufferLock.unlock();
                    }
                }
            });
            this.mBackgroundReporter.shutdown();
            try {
                if (!this.mBackgroundReporter.awaitTermination(SHUTDOWN_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                    this.mBackgroundReporter.shutdownNow();
                    this.mBackgroundReporter.awaitTermination(SHUTDOWN_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                    log.error("shutdown", "Was unable to shutdown, metrics have been lost");
                    return;
                }
                log.info("shutdown", "Metrics shutdown successfully");
            } catch (InterruptedException unused) {
                log.error("shutdown", "Interrupt while shutting down metrics");
            }
        }
    }

    public void start() {
        log.info("start", "Starting MinervaMetricReporter");
        // Only the first call schedules the periodic task; later calls just log.
        if (!this.mRunning.getAndSet(true)) {
            this.mBackgroundReporter.scheduleWithFixedDelay(new Runnable() {
                public final void run() {
                    if (mRunning.get()) {
                        reportMetrics();
                    }
                }
            }, INITIAL_DELAY_MS, REPORT_PERIOD_MS, TimeUnit.MILLISECONDS);
        }
    }
}
