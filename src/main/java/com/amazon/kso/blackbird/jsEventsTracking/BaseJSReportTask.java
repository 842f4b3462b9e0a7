/*
 * Runs a client event's JavaScript on a background queue task and retries while the events data
 * source still reports the event. performInBackground first serializes the subclass's events
 * wrapper and a zero-valued payload, fetches the script, and saves the result as an executor input
 * in the data source. It then loops: it pops the event by eventUuid, sleeps for the payload's
 * clamped wait time, and calls the JS executor. Subclasses supply the wrapper, the attempt limit,
 * the wait cap and the queue hooks, and the outcome goes to two counter metrics.
 */
package com.amazon.kso.blackbird.jsEventsTracking;

import com.amazon.kindle.kso.metrics.common.DebugLogger;
import com.amazon.kindle.kso.metrics.thirdpartytracking.JSExecutor;
import com.amazon.kindle.kso.metrics.thirdpartytracking.ScriptExecutorInput;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueManager;
import com.amazon.kso.blackbird.blackbirdQueues.NetworkTask;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.metrics.Metrics;
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetricDimensions;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;
import com.amazon.kso.blackbird.util.Utils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

/**
 * Base task that runs the javascript of a client event in a background thread.
 */
public abstract class BaseJSReportTask extends NetworkTask {
    private static final Logger log = new Logger("kso." + BaseJSReportTask.class.getSimpleName());
    static final String SLEEP_MESSAGE_FORMAT = "Sleeping for %s ms";

    protected final DebugLogger debugLogUtil;
    /**
     * This is set to true in only one place: in performInBackground, when the event has left the
     * data source and the last attempt did not throw. Nothing here resets it to false, so an
     * instance that runs again keeps an earlier true.
     */
    protected boolean reportSuccess;
    /**
     * Counts loop iterations of the latest performInBackground run and is reset to 0 at the start
     * of each run.
     */
    protected int attemptCount;

    /**
     * A random value generated once per task instance in the constructor. It is the key used to
     * check for, pop and log the event.
     */
    protected String eventUuid;

    // Script to run
    protected String scriptUrl;
    /**
     * Neither script field is assigned in this class. Both are read when building the executor
     * input, so the values a subclass has set by then are the ones used.
     */
    protected String scriptName;

    private JSExecutor jsExecutor;
    private ScriptDownloader scriptDownloader;
    private ObjectMapper objectMapper;
    private EventsDataSourceImpl eventsDataSource;

    /**
     * Constructor
     *
     * @param blackbirdQueueManager queue manager to manage this task
     */
    public BaseJSReportTask(
            final BlackbirdQueueManager blackbirdQueueManager,
            final JSExecutor jsExecutor,
            final EventsDataSourceImpl eventsDataSource,
            final ScriptDownloader scriptDownloader,
            final ObjectMapper objectMapper,
            final DebugLogger debugLogUtil,
            final String taskName) {
        super(blackbirdQueueManager, taskName);

        this.jsExecutor = jsExecutor;
        this.eventsDataSource = eventsDataSource;
        this.scriptDownloader = scriptDownloader;
        this.objectMapper = objectMapper;
        this.debugLogUtil = debugLogUtil;
        this.eventUuid = UUID.randomUUID().toString();
    }

    /**
     * Builds the first executor input and saves it so the retry loop has something to pop. If
     * serialization fails, it logs and returns without saving. Unless the data source already
     * holds this eventUuid, the loop then never runs and EventNotFoundInDataSource is logged.
     */
    private void initScriptExecutorInput() {
        String eventsJson;
        String payloadJson;
        try {
            eventsJson = objectMapper.writeValueAsString(getEventsJsonWrapper());
            payloadJson =
                    objectMapper.writeValueAsString(
                            new PayloadWrapper(0, 0, 0L));
        } catch (JsonProcessingException ex) {
            log.error(
                    "initScriptExecutorInput",
                    "Exception caught while serializing account info and payload",
                    ex);
            return;
        }

        // The second argument is the concrete subclass's simple name, not this base class's name.
        final String script =
                scriptDownloader.getScript(
                        scriptUrl, Utils.getSimpleNameFromClassName(getClass().getName()));

        ScriptExecutorInput scriptExecutorInput =
                new ScriptExecutorInput(
                        scriptName,
                        script,
                        eventsJson,
                        payloadJson,
                        true,
                        System.currentTimeMillis(),
                        0);
        eventsDataSource.saveThirdPartyEvents(scriptExecutorInput, payloadJson, 0L);
    }

    protected abstract BaseEventsJsonWrapper getEventsJsonWrapper();

    protected abstract int getMaxAttemptCount();

    protected abstract int getMaxWaitTime();

    /**
     * Executes the javascript of the event, retrying while the event is still in the data source.
     *
     * @return returns null in all cases. The return values of the JS executor are ignored
     */
    @Override
    public Void performInBackground() {
        // Prepare executor input of the event for the 1st time running to save it to the data source
        initScriptExecutorInput();

        final int maxAttemptCount = getMaxAttemptCount();
        final int maxWaitTime = getMaxWaitTime();
        // Stays null only when the loop never pops an event, which the check after the loop
        // reports.
        ScriptExecutorInput scriptExecutorInput = null;
        // Reflects only the last attempt, so a later successful attempt clears an earlier failure.
        boolean executionFailed = false;
        attemptCount = 0;
        // Both conditions gate each attempt. With maxAttemptCount 3, the loop runs at most three
        // times, and fewer once the event is gone; a limit of 0 or less skips it entirely.
        while (eventsDataSource.isExistingEvent(eventUuid)
                && attemptCount < maxAttemptCount) {
            log.debug(
                    "performInBackground",
                    "ExecutingEvent",
                    String.format("eventUuid=%s, attemptCount=%s", eventUuid, attemptCount));
            try {
                scriptExecutorInput = eventsDataSource.popEvent(eventUuid);

                PayloadWrapper payloadWrapper =
                        objectMapper.readValue(scriptExecutorInput.getPayload(), PayloadWrapper.class);
                long waitTimeMs = payloadWrapper.getWaitTimeMs();
                // Clamps the wait into the range 0 to maxWaitTime. With maxWaitTime 5000, a wait
                // of -20 becomes 0, 9000 becomes 5000, and 300 stays 300.
                long correctedWaitTime = Math.min(Math.max(waitTimeMs, 0), maxWaitTime);
                // Comparing the clamped value with the raw value shows which bound was applied,
                // and each branch logs that case.
                if (correctedWaitTime > waitTimeMs) {
                    log.debug(
                            "performInBackground",
                            "WaitTimeIsNegative",
                            (waitTimeMs + " ms"));
                } else if (correctedWaitTime < waitTimeMs) {
                    log.debug(
                            "performInBackground",
                            "WaitTimeIsTooLarge",
                            (waitTimeMs + " ms, max = " + correctedWaitTime + " ms"));
                }
                debugLogUtil.logDebugMessage(String.format(SLEEP_MESSAGE_FORMAT,
                        correctedWaitTime));

                Thread.sleep(correctedWaitTime);

                jsExecutor.executeJavascript(scriptExecutorInput);
                executionFailed = false;
            } catch (IOException | InterruptedException ex) {
                executionFailed = true;
                if (ex instanceof InterruptedException) {
                    // Catching InterruptedException cleared the thread's interrupt flag, so this
                    // sets it again. As a result, the next attempt's Thread.sleep throws at once.
                    Thread.currentThread().interrupt();
                }
                log.error(
                        "performInBackground",
                        "Exception caught while executing event=" + eventUuid,
                        ex);
            }

            attemptCount++;
        }

        if (scriptExecutorInput == null) {
            log.error(
                    "performInBackground",
                    "EventNotFoundInDataSource",
                    ("eventUuid=" + eventUuid));
        }

        // An event still present after the loop means the attempt limit was reached. It is popped
        // once more, and reportSuccess stays unset.
        if (eventsDataSource.isExistingEvent(eventUuid)) {
            log.error(
                    "performInBackground",
                    "MaxAttemptCountReached",
                    ("eventUuid=" + eventUuid));
            eventsDataSource.popEvent(eventUuid);
        } else if (!executionFailed) {
            // Success here means the event has left the data source and the last run did not
            // throw. The script's return values are not checked.
            reportSuccess = true;
            log.debug(
                    "performInBackground",
                    "Succeed",
                    ("eventUuid=" + eventUuid));
        }

        log.debug(
                "performInBackground",
                "CompletedExecutingEvent",
                String.format("eventUuid=%s, attemptCount=%s", eventUuid, attemptCount));

        // Both metric calls record the same outcome, reportSuccess as a string plus the subclass
        // simple name.
        Metrics.getMetrics()
                .recordCounterMetrics(
                        BlackbirdMetrics.Blackbird.getMetricsWithFields(
                                BlackbirdMetrics.Blackbird.JsReportSucceed, String.valueOf(reportSuccess),
                                Utils.getSimpleNameFromClassName(getClass().getName())));

        MinervaMetrics.getMetrics()
                .recordCounterMetric(
                        MinervaBlackbirdMetrics.getMetricsWithDimensions(
                                MinervaBlackbirdMetrics.JsReportSucceed.getMetricDef(),
                                new HashMap<MinervaMetricDimensions, Object>() {{
                                    // The qualified this is needed here: inside the anonymous
                                    // HashMap subclass, a bare getClass() would return the
                                    // anonymous map class instead of the task's class.
                                    put(MinervaMetricDimensions.REPORT_TASK, Utils.getSimpleNameFromClassName(BaseJSReportTask.this.getClass().getName()));
                                }}));
        return null;
    }

    /**
     * Both queue hooks are abstract, so each concrete report task defines its own dependency and
     * parking handling.
     */
    @Override
    public abstract void unparkDependents();

    /**
     * Decide whether to park report task
     */
    @Override
    public abstract boolean parkIfNeeded();
}
