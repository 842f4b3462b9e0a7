/*
 * Runs a first-party JS report for a batch of client events, then queues third-party reports for
 * each event. The constructor passes the shared queue manager, executor, data source, downloader
 * and mapper to BaseJSReportTask. getEventsJsonWrapper hands the batch over as a
 * FirstPartyEventsJsonWrapper, and ArcusManager supplies the retry count and wait time. Before
 * running, parkIfNeeded removes wrappers that the queue manager parks. After running,
 * onPostExecute calls report3p, which queues one event per third-party provider carrying
 * reportSuccess, and unparkDependents releases work that waits on each remaining event.
 */
package com.amazon.kso.blackbird.jsEventsTracking;

import com.amazon.kindle.kso.metrics.common.DebugLogger;
import com.amazon.kindle.kso.metrics.thirdpartytracking.JSExecutor;
import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueEvent;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueManager;
import com.amazon.kso.blackbird.blackbirdQueues.ParkableTask;
import com.amazon.kso.blackbird.clientEvents.handlers.reporting.ReportingUtils;
import com.amazon.kso.blackbird.json.ThirdPartyProvider;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.service.ads.adContexts.AdRequestContext;
import com.amazon.kso.blackbird.service.events.BaseEvent;
import com.amazon.kso.blackbird.util.Utils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

public class Report1pTask extends BaseJSReportTask {

    private static final Logger log = new Logger("kso.Report1pTask");

    /**
     * Stored as passed, not copied, so parkIfNeeded's removals change the caller's list. Every
     * later step (payload, report3p, unparkDependents) works only on the wrappers still in it.
     */
    protected List<ClientEventsWrapper> clientEventsWrappers;
    private BlackbirdQueueManager blackbirdQueueManager;

    public Report1pTask(List<ClientEventsWrapper> clientEventsWrappers, String scriptUrl,
                        BlackbirdQueueManager blackbirdQueueManager, JSExecutor jsExecutor, EventsDataSourceImpl eventsDataSource,
                        ScriptDownloader scriptDownloader, ObjectMapper objectMapper, DebugLogger logger) {

        super(blackbirdQueueManager, jsExecutor, eventsDataSource, scriptDownloader, objectMapper, logger,
                Utils.getSimpleNameFromClassName(Report1pTask.class.getName()));

        // Uses the runtime class, so a subclass gets its own script name here, while the name
        // given to the superclass stays fixed to Report1pTask.
        this.scriptName = Utils.getSimpleNameFromClassName(this.getClass().getName());
        this.scriptUrl = scriptUrl;
        this.clientEventsWrappers = clientEventsWrappers;
        this.blackbirdQueueManager = blackbirdQueueManager;
    }

    /**
     * Returns true only when the event's simple class name is in EVENT_CLASSES_FOR_3P_REPORT and
     * either reportSuccess (logged as firstPartySuccess) or DFA3P_REPORT_ON_1P_FAILURE is true.
     * Example: the class is listed and the 1p report failed; with the flag off the result is
     * false, with it on the result is true. Both settings are read again for every event.
     */
    private boolean isReport3pEnabled(BaseEvent event) {
        boolean reporting = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getList(BlackbirdArcusManagedProperty.EVENT_CLASSES_FOR_3P_REPORT).contains(Utils.getSimpleNameFromClassName(event.getClass().getName()));
        boolean reportOn1pFailure = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getBoolean(BlackbirdArcusManagedProperty.DFA3P_REPORT_ON_1P_FAILURE);
        if (reporting && (reportSuccess || reportOn1pFailure)) {
            log.debug("report3p", "3p reporting on");
            return true;
        }
        log.debug("report3p", String.format("3p reporting off. reporting=%s, reportOn1pFailure=%s, firstPartySuccess=%s",
                reporting, reportOn1pFailure, reportSuccess));
        return false;
    }

    @Override
    public BaseEventsJsonWrapper getEventsJsonWrapper() {
        return new FirstPartyEventsJsonWrapper(eventUuid, clientEventsWrappers);
    }

    @Override
    public int getMaxAttemptCount() {
        // Read on each call, so a changed setting takes effect at the next check rather than being
        // fixed at construction.
        return ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getInteger(BlackbirdArcusManagedProperty.FIRST_PARTY_RETRY_BACKOFF_ATTEMPTS);
    }

    @Override
    protected int getMaxWaitTime() {
        return ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getInteger(BlackbirdArcusManagedProperty.FIRST_PARTY_WAIT_TIME_MS);
    }

    @Override
    protected void onPostExecute(Void response) {
        // The base post-execution handling runs first; the 3p fan-out follows it.
        super.onPostExecute(response);
        report3p();
    }

    @Override
    public boolean parkIfNeeded() {
        // Each wrapper is wrapped in a ParkableTask holding a fresh single-event 1p task for the
        // same scriptUrl and the current parking retry count. Parked wrappers are collected here
        // and removed after the loop, because removing them from clientEventsWrappers while
        // iterating it would throw ConcurrentModificationException.
        List<ClientEventsWrapper> parkedWrappers = new ArrayList<>();

        for (ClientEventsWrapper wrapper : clientEventsWrappers) {
            BaseEvent event = wrapper.getReportEvent();
            AdRequestContext adRequestContext = wrapper.getAdRequestContext();
            ParkableTask parkableTask = new ParkableTask(blackbirdQueueManager.get1PTask(new BlackbirdQueueEvent(event, adRequestContext), scriptUrl), event, adRequestContext, getParkingRetryCount());
            if (blackbirdQueueManager.parkIfNeeded(parkableTask)) {
                parkedWrappers.add(wrapper);
            }
        }

        clientEventsWrappers.removeAll(parkedWrappers);

        // True means nothing is left for this task to run. Example: three wrappers with one parked
        // leaves two, so the result is false. An empty input list returns true.
        return clientEventsWrappers.isEmpty();
    }

    /**
     * For each remaining wrapper that passes isReport3pEnabled, one BlackbirdQueueEvent is queued
     * per provider that ReportingUtils returns, each with EventType.DEFAULT and the current
     * reportSuccess. Example: two enabled events with two providers each queue four events.
     */
    protected void report3p() {
        for (ClientEventsWrapper clientEventsWrapper : clientEventsWrappers) {
            BaseEvent event = clientEventsWrapper.getReportEvent();
            AdRequestContext adRequestContext = clientEventsWrapper.getAdRequestContext();
            if (isReport3pEnabled(event)) {
                List<ThirdPartyProvider> thirdPartyProviders = ReportingUtils.getThirdPartyProviders(event);
                for (ThirdPartyProvider provider : thirdPartyProviders) {
                    if (thirdPartyProviders != null && thirdPartyProviders.size() != 0) {
                        blackbirdQueueManager.executeEvent(new BlackbirdQueueEvent(event, adRequestContext, true, EventType.DEFAULT, reportSuccess, provider));
                    }
                }
            }
        }
    }

    @Override
    public void unparkDependents() {
        // Only wrappers that survived parkIfNeeded are still here, so parked events do not release
        // their dependents.
        for (ClientEventsWrapper wrapper : clientEventsWrappers) {
            blackbirdQueueManager.unparkDependents(wrapper.getReportEvent(), wrapper.getAdRequestContext());
        }
    }

}
