/*
 * Runs background work for the queue package on two single-thread pools: executeRunnable hands
 * one-off runnables to a shared executor, and start subscribes a tick stream whose subscriber runs
 * on a separate scheduler. getPeriodicSubscriber wraps a Callable so that each tick calls it once.
 * While a stream is running, further starts are ignored until cancelSubscriptions clears it.
 */
package com.amazon.kso.blackbird.blackbirdQueues;

import android.support.annotation.Keep;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.schedulers.Schedulers;

import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.metrics.Metrics;
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@Keep
public class PeriodicWorker {

    private static final Logger log = new Logger("kso.PeriodicWorker");

    private static PeriodicWorker instance = new PeriodicWorker();
    /**
     * Static and single-threaded, so runnables from every caller run one at a time in submission
     * order instead of in parallel.
     */
    private static final ExecutorService executorService = Executors.newFixedThreadPool(1);

    private Subscription subscription = null;
    /**
     * Used through Schedulers.from in start, so the periodic subscriber's callbacks all run on
     * this one thread and two callable calls never overlap.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    private PeriodicWorker() {}

    public static PeriodicWorker getInstance() {
        return instance;
    }

    /**
     * Read again on each call, but start calls it only when it subscribes, so a changed value
     * takes effect only after cancelSubscriptions and a new start.
     */
    private int getInterval() {
        return ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getInteger(
                BlackbirdArcusManagedProperty.PERIODIC_WORKER_INTERVAL_S);
    }

    private int getStartDelay() {
        return ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getInteger(
                BlackbirdArcusManagedProperty.PERIODIC_WORKER_START_DELAY_S);
    }

    void cancelSubscriptions() {
        if (subscription != null) {
            subscription.unsubscribe();
            // Clearing the field is what lets a later start subscribe again.
            subscription = null;
        }
    }

    void executeRunnable(Runnable runnable) {
        executorService.execute(runnable);
    }

    Subscriber<Long> getPeriodicSubscriber(final Callable callable) {
        return new Subscriber<Long>() {
            @Override
            public void onCompleted() {
                log.info("PeriodicWorker", "onCompleted called on PeriodicWorker");
                Metrics.getMetrics().recordCounterMetric(
                        BlackbirdMetrics.Blackbird.PERIODIC_WORKER_COMPLETION);
                MinervaMetrics.getMetrics().recordCounterMetric(
                        MinervaBlackbirdMetrics.PERIODIC_WORKER_COMPLETION.getMetricDef());
            }

            @Override
            public void onError(Throwable e) {
                log.error("PeriodicWorker", "onError called for PeriodicWorker", e);
                Metrics.getMetrics().recordCounterMetric(
                        BlackbirdMetrics.Blackbird.PERIODIC_WORKER_ERROR);
                MinervaMetrics.getMetrics().recordCounterMetric(
                        MinervaBlackbirdMetrics.PERIODIC_WORKER_ERROR.getMetricDef());
            }

            @Override
            public void onNext(Long number) {
                // Exceptions from the callable are sent to log and count as PERIODIC_WORKER_ERROR;
                // the subscription keeps running.
                try {
                    // The tick number is ignored and the callable's return value is discarded.
                    callable.call();
                } catch (Exception e) {
                    e.printStackTrace();
                    log.error("PeriodicWorker", "Periodic callable threw an exception", e);
                    Metrics.getMetrics().recordCounterMetric(
                            BlackbirdMetrics.Blackbird.PERIODIC_WORKER_ERROR);
                    MinervaMetrics.getMetrics().recordCounterMetric(
                            MinervaBlackbirdMetrics.PERIODIC_WORKER_ERROR.getMetricDef());
                }
            }
        };
    }

    public void start(Subscriber<Long> subscriber) {
        log.debug("oncreate", "starting periodic worker");
        // A second start while a stream is running does nothing, and its subscriber is never
        // attached.
        if (subscription == null) {
            // Ticks come first after the start delay and then once per interval, both in seconds;
            // for example, a delay of 10 and an interval of 60 give calls at 10 s, 70 s and 130 s.
            // Ticks that arrive while the subscriber is still behind are dropped rather than
            // buffered, so a slow callable skips runs instead of piling them up.
            subscription = Observable.interval(
                            getStartDelay(),
                            getInterval(),
                            TimeUnit.SECONDS).onBackpressureDrop().observeOn(Schedulers.from(scheduler))
                    .subscribe(subscriber);
        }
    }
}
