/*
 * Turns queued Blackbird events into network tasks that run report scripts through the shared
 * JSExecutor. get1PTasks folds a whole batch of events into one Report1pTask, pairing each event
 * with its ad request context. get3PTasks builds at most one Report3pTask for a single event and
 * first counts a third-party-started metric in both metric systems. Both builders hand every task
 * the collaborators fixed when getInstance first created the singleton, so that call has to happen
 * before any tasks can be built.
 */
package com.amazon.kso.blackbird.jsEventsTracking;

import com.amazon.kindle.kso.metrics.common.DebugLogger;
import com.amazon.kindle.kso.metrics.thirdpartytracking.JSExecutor;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueEvent;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueManager;
import com.amazon.kso.blackbird.blackbirdQueues.NetworkTask;
import com.amazon.kso.blackbird.json.ThirdPartyProvider;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.metrics.MetricDef;
import com.amazon.kso.blackbird.metrics.Metrics;
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetricDimensions;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;
import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.amazon.kso.blackbird.service.ads.adContexts.AdRequestContext;
import com.amazon.kso.blackbird.service.events.BaseEvent;
import com.amazon.kso.blackbird.util.Utils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class is used for generating 1p and 3p tasks for the BlackbirdQueueManager
 */

public class JSReportTaskGenerator {
    private static final Logger log = new Logger("kso." + Utils.getSimpleNameFromClassName(JSReportTaskGenerator.class.getName()));
    /**
     * Process-wide instance, set on the first getInstance call; every later caller gets the same
     * collaborators.
     */
    private static JSReportTaskGenerator jsReportTaskGenerator;

    private final JSExecutor jsExecutor;
    private final EventsDataSourceImpl eventsDataSource;
    private final ScriptDownloader scriptDownloader;
    private final DebugLogger debugLogUtil;
    private final ObjectMapper objectMapper;

    /**
     * Private, so instances only come from getInstance.
     */
    private JSReportTaskGenerator(JSExecutor jsExecutor,
                                  EventsDataSourceImpl eventsDataSource,
                                  ScriptDownloader scriptDownloader,
                                  DebugLogger debugLogUtil,
                                  ObjectMapper objectMapper) {
        this.jsExecutor = jsExecutor;
        this.eventsDataSource = eventsDataSource;
        this.scriptDownloader = scriptDownloader;
        this.debugLogUtil = debugLogUtil;
        this.objectMapper = objectMapper;
    }

    /**
     * Get reference to the current instance. Creates it on the first call; later arguments are ignored.
     */
    public static JSReportTaskGenerator getInstance(JSExecutor jsExecutor,
                                                    EventsDataSourceImpl eventsDataSource,
                                                    ScriptDownloader scriptDownloader,
                                                    DebugLogger debugLogUtil,
                                                    ObjectMapper objectMapper) {
        // The null check is the only guard, so the first caller's arguments win; a second call
        // with a different ObjectMapper still returns the generator holding the first one.
        if (jsReportTaskGenerator == null) {
            jsReportTaskGenerator = new JSReportTaskGenerator(jsExecutor, eventsDataSource, scriptDownloader, debugLogUtil, objectMapper);
        }
        return jsReportTaskGenerator;
    }

    /**
     * Get a list holding a single {@link Report1pTask} for all the given events.
     * @return {@link List<NetworkTask>} list of 1p network tasks
     */
    public List<NetworkTask> get1PTasks(List<BlackbirdQueueEvent> eventsList,
                                        BlackbirdQueueManager queueManager,
                                        String eventType) {
        List<NetworkTask> networkTasks = new ArrayList<>();
        List<ClientEventsWrapper> clientEventsWrappers = new ArrayList<>();
        // Wrappers keep the order of eventsList; an empty list still yields one Report1pTask with
        // an empty wrapper list.
        for (BlackbirdQueueEvent event : eventsList) {
            clientEventsWrappers.add(new ClientEventsWrapper(event.getBaseEvent(),
                                                             event.getAdRequestContext()));
        }

        // One task carries the entire batch, so the returned list always has exactly one element,
        // whatever the number of events.
        Report1pTask report1pTask = new Report1pTask(clientEventsWrappers,
                                                     eventType,
                                                     queueManager,
                                                     jsExecutor,
                                                     eventsDataSource,
                                                     scriptDownloader,
                                                     objectMapper,
                                                     debugLogUtil);
        networkTasks.add(report1pTask);
        log.debug("get1PTasks", "Report1pTask getSimpleName = " + Utils.getSimpleNameFromClassName(report1pTask.getClass().getName()));
        return networkTasks;
    }

    /**
     * Get a list of {@link Report3pTask}, empty if the event has no third party provider.
     * @param queueEvent The queue event needed to create this 3p task
     * @return {@link List <NetworkTask>} list of 3p network tasks
     */
    public List<NetworkTask> get3PTasks(BlackbirdQueueEvent queueEvent,
                                        BlackbirdQueueManager queueManager) {
        // The base event must be non-null, because the ad is read from it before the provider
        // check.
        BaseEvent event = queueEvent.getBaseEvent();
        AdRequestContext adRequestContext = queueEvent.getAdRequestContext();
        BlackbirdAd ad = event.getAd();
        List<NetworkTask> networkTasks = new ArrayList<>();
        ThirdPartyProvider thirdPartyProvider = queueEvent.getThirdPartyProvider();
        // The first-party delivery result and the event type travel with the 3p task.
        boolean firstPartyDeliverySuccess = queueEvent.isFirstPartySuccess();
        EventType eventType = queueEvent.getEventType();
        // With no provider there is no third-party reporting: the list comes back empty and no
        // started metric is recorded.
        if (thirdPartyProvider != null) {
            // getMetricsWithFields expands ThirdPartyEventStarted with the provider name and the
            // event's simple class name into a list of definitions. Each one is counted in the
            // main metrics, and for each one a Minerva counter with the same two dimensions is
            // counted as well, so both counts equal the list size.
            for (MetricDef stubTrackingMetric : BlackbirdMetrics.Blackbird.getMetricsWithFields(BlackbirdMetrics.Blackbird.ThirdPartyEventStarted,
                    thirdPartyProvider.getProviderName(), Utils.getSimpleNameFromClassName(event.getClass().getName()))) {
                Metrics.getMetrics().recordCounterMetric(stubTrackingMetric);
                // Double-brace initialisation: an anonymous HashMap subclass whose instance
                // initializer fills the PROVIDER and EVENT_NAME dimensions.
                MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(MinervaBlackbirdMetrics.ThirdPartyEventStarted.getMetricDef(), new HashMap<MinervaMetricDimensions, Object>()
                {{
                    put(MinervaMetricDimensions.PROVIDER, thirdPartyProvider.getProviderName());
                    put(MinervaMetricDimensions.EVENT_NAME, Utils.getSimpleNameFromClassName(event.getClass().getName()));
                }}));
            }

            Report3pTask report3PTask =
                    new Report3pTask(event,
                            adRequestContext,
                            ad,
                            thirdPartyProvider,
                            eventType,
                            firstPartyDeliverySuccess,
                            queueManager,
                            jsExecutor,
                            eventsDataSource,
                            scriptDownloader,
                            objectMapper,
                            debugLogUtil,
                            Utils.getSimpleNameFromClassName(event.getClass().getName())
                    );
            networkTasks.add(report3PTask);
            log.debug("get3PTasks", "Report3PTask simpleName = " + Utils.getSimpleNameFromClassName(report3PTask.getClass().getName()));
        }
        return networkTasks;
    }
}
