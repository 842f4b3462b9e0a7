/*
 * Waits on a queue worker for the outcome of a Weblab trigger and turns it into a metric.
 * WeblabController creates one of these for every lookup that records a trigger, and hands it the
 * Future returned by the Weblab client. The task blocks for at most ten seconds. It then records
 * either a per-result count or a single error count, choosing the key format by whether the
 * recorder is a Minerva recorder.
 */
package com.amazon.kso.blackbird.weblab;

import com.amazon.kindle.kso.metrics.common.MetricsRecorder;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueManager;
import com.amazon.kso.blackbird.blackbirdQueues.NetworkTask;
import com.amazon.kso.blackbird.jsEventsTracking.PmetUtilImplMinerva;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.util.Utils;
import com.amazon.weblab.mobile.model.MobileWeblabTriggerResult;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class WeblabRecordTriggerResultAsyncTask extends NetworkTask {
    private static final Logger log = new Logger("kso." + Utils.getSimpleNameFromClassName(
            WeblabRecordTriggerResultAsyncTask.class.getName()));
    private static final String PMET_RECORD_TRIGGER = "WeblabRecordTrigger";
    private static final String PMET_RECORD_TRIGGER_PREFIX = "WeblabRecordTrigger_";
    /**
     * Minerva variant of the error key, used in place of the flat key.
     */
    private static final String PMET_WEBLAB_TRIGGER_ERROR_MINERVA = "WeblabRecordTriggerError:schemaId";
    private static final String PMET_WEBLAB_TRIGGER_ERROR = "WeblabRecordTriggerError";
    private final Future<MobileWeblabTriggerResult> resultFuture;
    private final MetricsRecorder pmetUtil;

    public WeblabRecordTriggerResultAsyncTask(BlackbirdQueueManager blackbirdQueueManager,
            Future<MobileWeblabTriggerResult> resultFuture,
            MetricsRecorder pmetUtil) {
        super(blackbirdQueueManager, Utils.getSimpleNameFromClassName(
                WeblabRecordTriggerResultAsyncTask.class.getName()));

        this.resultFuture = resultFuture;
        this.pmetUtil = pmetUtil;
    }

    @Override
    public Void performInBackground() {
        try {
            // Bounded wait. A result later than 10 seconds is reported as an error, not as a
            // trigger result.
            MobileWeblabTriggerResult triggerResult = resultFuture.get(10, TimeUnit.SECONDS);
            log.debug("triggerResult", String.format("Weblab trigger result: %s", triggerResult.name()));

            // The result enum's name becomes part of the key. A result named R gives
            // WeblabRecordTrigger_R, or WeblabRecordTrigger:trigger@R for Minerva.
            String pmetKey = PMET_RECORD_TRIGGER_PREFIX+triggerResult.name();
            if (pmetUtil instanceof PmetUtilImplMinerva) {
                pmetKey = PMET_RECORD_TRIGGER + ":trigger@" + triggerResult.name();
            }
            pmetUtil.record(pmetKey);

        } catch (InterruptedException | ExecutionException | TimeoutException ex) {
            log.error("triggerResult", String.format("Exception waiting for future %s", "Weblab trigger result"), ex);
            // Restores the interrupt flag that catching InterruptedException cleared, so the
            // queue's worker thread can still see the interruption.
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }

            String pmetKey = PMET_WEBLAB_TRIGGER_ERROR;
            if (pmetUtil instanceof PmetUtilImplMinerva) {
                pmetKey = PMET_WEBLAB_TRIGGER_ERROR_MINERVA;
            }
            pmetUtil.record(pmetKey);
        }
        // Nothing is returned to the queue. All outcomes are reported through metrics and logs
        // only.
        return null;
    }
}
