/*
 * Waits in the background on a future that reports whether a Weblab cache update succeeded, and
 * turns the outcome into one of three metrics. It records success or failure from the future's
 * boolean, and an error when the wait itself throws or times out. Each metric name gets a
 * "Minerva" suffix when the recorder is a PmetUtilImplMinerva, so each run of performInBackground
 * records exactly one metric.
 */
package com.amazon.kso.blackbird.weblab;

import com.amazon.kindle.kso.metrics.common.MetricsRecorder;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueManager;
import com.amazon.kso.blackbird.blackbirdQueues.NetworkTask;
import com.amazon.kso.blackbird.jsEventsTracking.PmetUtilImplMinerva;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.util.Utils;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class WeblabCacheUpdateResultAsyncTask extends NetworkTask {

    protected static final String PMET_CACHE_UPDATE_SUCCESS = "WeblabCacheUpdateSuccess";
    protected static final String PMET_CACHE_UPDATE_FAILURE = "WeblabCacheUpdateFailure";
    protected static final String PMET_CACHE_UPDATE_ERROR = "WeblabCacheUpdateError";

    protected static final String PMET_CACHE_UPDATE_SUCCESS_MINERVA = PMET_CACHE_UPDATE_SUCCESS + "Minerva";
    protected static final String PMET_CACHE_UPDATE_FAILURE_MINERVA = PMET_CACHE_UPDATE_FAILURE + "Minerva";
    protected static final String PMET_CACHE_UPDATE_ERROR_MINERVA = PMET_CACHE_UPDATE_ERROR + "Minerva";

    /**
     * Supplies the outcome of the cache update; this task only reads it and never cancels it, even
     * after a timeout.
     */
    private final Future<Boolean> resultFuture;
    private final MetricsRecorder pmetUtil;

    private static final Logger log =
            new Logger("kso." + Utils.getSimpleNameFromClassName(WeblabCacheUpdateResultAsyncTask.class.getName()));

    /**
     *
     * @param networkTaskScheduler the {@link BlackbirdQueueManager} that runs this task
     * @param resultFuture a future that contains true if the cache update was successful, and false if not.
     * @param pmetUtil an instance of {@link com.amazon.kindle.kso.metrics.common.MetricsRecorder}
     */
    public WeblabCacheUpdateResultAsyncTask(
            BlackbirdQueueManager networkTaskScheduler,
            Future<Boolean> resultFuture,
            MetricsRecorder pmetUtil) {
        // The task name given to the scheduler is this class's simple name.
        super(networkTaskScheduler, Utils.getSimpleNameFromClassName(WeblabCacheUpdateResultAsyncTask.class.getName()));
        this.resultFuture = resultFuture;
        this.pmetUtil = pmetUtil;
    }

    @Override
    public Void performInBackground() {
        try {
            // Blocks for at most 10 seconds. A false result counts as a failure, not an error,
            // while a timeout raises TimeoutException and is reported as an error below.
            boolean updateResult = resultFuture.get(10, TimeUnit.SECONDS);
            log.debug("udpate", String.format("cache update %s", updateResult ? "succeeded" : "failed"));

            String metricString;
            // For example, a true result with a Minerva recorder records
            // "WeblabCacheUpdateSuccessMinerva"; with any other recorder it records
            // "WeblabCacheUpdateSuccess".
            if (pmetUtil instanceof PmetUtilImplMinerva) {
                metricString = (updateResult ? PMET_CACHE_UPDATE_SUCCESS_MINERVA : PMET_CACHE_UPDATE_FAILURE_MINERVA);
                pmetUtil.record(metricString);
            } else {
                metricString = updateResult ? PMET_CACHE_UPDATE_SUCCESS : PMET_CACHE_UPDATE_FAILURE;
                pmetUtil.record(metricString);
            }

        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            log.error("update", "Exception waiting for success status of cache update", e);
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // here; code further up the thread can then still see the interruption.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }

            // All three exception types end up here, so the error metric means the outcome was
            // never learned, unlike the failure metric.
            if(pmetUtil instanceof PmetUtilImplMinerva) {
                pmetUtil.record(PMET_CACHE_UPDATE_ERROR_MINERVA);
            }else {
                pmetUtil.record(PMET_CACHE_UPDATE_ERROR);
            }
        }

        // Returns null because the return type is Void; the outcome is reported only through the
        // log and the metric.
        return null;
    }
}
