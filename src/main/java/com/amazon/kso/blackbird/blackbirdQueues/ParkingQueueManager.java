package com.amazon.kso.blackbird.blackbirdQueues;

import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;
import com.amazon.kso.blackbird.arcus.IArcusUpdateCallback;
import com.amazon.kso.blackbird.clientEvents.handlers.reporting.BaseReportingHandler;
import com.amazon.kso.blackbird.clientEvents.handlers.reporting.ReportingUtils;
import com.amazon.kso.blackbird.jsEventsTracking.EligibleEvent;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.metrics.Metrics;
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetricDimensions;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;
import com.amazon.kso.blackbird.service.ads.adContexts.AdRequestContext;
import com.amazon.kso.blackbird.service.events.BaseEvent;
import com.amazon.kso.blackbird.util.Utils;
import com.google.common.collect.HashBiMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import lombok.NonNull;

import org.apache.commons.lang.StringUtils;

/*
This class hold the parking queues.
Purpose of this class is to enable clients to attach dependent events to a host event so that the clients
can park the dependent events approriately.
 */
public class ParkingQueueManager {
    /**
     * Logger name is "kso." followed by this class's simple name.
     */
    private final Logger log = new Logger("kso." + Utils.getSimpleNameFromClassName(ParkingQueueManager.class.getName()));

    // This is a map containing the eligible events as the key and events they depend on as value.
    // This map is used to find out if an event is a DEPENDENT EVENT.
    private volatile HashBiMap<EligibleEvent, EligibleEvent> eventTypeDependenceMap = HashBiMap.create();
    // To support multiple buckets of dependent events we need something more than just the dependent event type
    // as key. Therefore we are going to use bidId as the key.
    // The ConcurrentHashMap is created so that it maps from the hashString as key and a ConcurrentLinkedQueue of tasks
    // parked for this hashString.
    private HashMap<EligibleEvent, ConcurrentHashMap<String, ConcurrentLinkedQueue<ParkableTask>>> eventsDependenceMap = new HashMap<>();
    /**
     * Process-wide instance; it is created once, in getInstance.
     */
    private static ParkingQueueManager parkingQueueManager;
    private BlackbirdQueueManager blackbirdQueueManager;

    private ParkingQueueManager(final BlackbirdQueueManager blackbirdQueueManager) {
        this.blackbirdQueueManager = blackbirdQueueManager;
    }

    /**
     * Only the first call's blackbirdQueueManager is used. Later calls return the existing
     * instance and ignore their argument.
     */
    public static synchronized ParkingQueueManager getInstance(final BlackbirdQueueManager blackbirdQueueManager) {
        if( parkingQueueManager == null) {
            // The static field must be assigned before setupArcusConfiguration runs, because that
            // method and its callback pass the static field, not this.
            parkingQueueManager = new ParkingQueueManager(blackbirdQueueManager);
            parkingQueueManager.setupArcusConfiguration();
        }
        return parkingQueueManager;
    }

    /**
     * Applies the current EVENTS_DEPENDENCE_MAP once, then registers a callback so every later
     * config update is applied through the same path.
     */
    private void setupArcusConfiguration() {
        BlackbirdQueueArcusConfig.updateEventsDependenceMap(ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getList(
                BlackbirdArcusManagedProperty.EVENTS_DEPENDENCE_MAP), parkingQueueManager);

        // Setup a callback for Arcus parameter updates.
        ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).registerArcusUpdateCallback(
                BlackbirdArcusManagedProperty.EVENTS_DEPENDENCE_MAP.getPropertyName(),
                new IArcusUpdateCallback() {
                    @Override
                    public void arcusConfigUpdateCallback(Object valueFromArcus) {
                        BlackbirdQueueArcusConfig.updateEventsDependenceMap(valueFromArcus, parkingQueueManager);
                    }
                });

    }

    /**
     * The bid id is the bucket key. A missing bid id becomes "", and addHostEvent never creates a
     * queue for "", so such events are never parked.
     */
    private String getHashString(@NonNull final BaseEvent baseEvent) {
        final String hashString = ReportingUtils.getBidId(baseEvent);
        return (hashString == null) ? "" : hashString;
    }


    /*
    Add a dependent event to the parking queues corresponding to the given host event.
    NB:: This function assumes the the host event has already been added to the queue.
    We could add the host event if not present here but that it is better to let the
    client decide what events can act as host events.
     */
    boolean addDependent(@NonNull ParkableTask parkableTask) {
        // Get the host event type associated with the associated dependent event type.
        final EligibleEvent dependentEventType = BaseReportingHandler.getEligibleEvent(parkableTask.getBaseEvent(), parkableTask.getAdRequestContext());
        // The dependent type is looked up through d(), while addHostEvent and removeHostEvent use
        // get directly. A null result means no host type is configured, so the task is not parked.
        final EligibleEvent eventType = eventTypeDependenceMap.inverse().get(dependentEventType);
        if (eventType == null) {
            log.debug("addDependent", "No host event for this dependent event found, according to eventsDependenceMap");
            return false;
        }

        final ConcurrentHashMap<String, ConcurrentLinkedQueue<ParkableTask>> hostParkingQueues = eventsDependenceMap.get(eventType);
        final String hashString = getHashString(parkableTask.getBaseEvent());
        // A queue exists only after addHostEvent has seen a host with this bid id. Until then, and
        // after removeHostEvent, dependents are rejected and the caller keeps the task.
        synchronized (hostParkingQueues) {
            if (hostParkingQueues.containsKey(hashString)) {
                // Add the dependent to the parking queue corresponding to correct hash string.
                // Update last parking retry time and increment parking retry count of this event.
                parkableTask.setLastParkingRetryTimeInMs(System.currentTimeMillis());
                // The count rises on every successful park, and handlePeriodicReporting compares it
                // with PARKED_RETRY_COUNT.
                parkableTask.incrementParkingRetryCount();
                hostParkingQueues.get(hashString).add(parkableTask);
                log.debug("addDependent", "Parked task " + parkableTask.getSimpleName(), "BaseEvent = " + parkableTask.getBaseEvent(),
                        "Priority = " + parkableTask.getPriority(), "UniqueId = " + parkableTask.getUniqueId());
                return true;
            }
        }
        log.debug("addDependent", "No hashString found for the given dependent event.");
        return false;
    }

    /* Whenever a host event arrives in the host manager, the client code can add it as a host event so that dependent
     * events can be attached. */
    void addHostEvent(@NonNull final BaseEvent baseEvent, @NonNull final AdRequestContext adRequestContext) {
        // Create a parking queue for the host event if none exists in the eventsDependenceMap.
        final EligibleEvent eventType = BaseReportingHandler.getEligibleEvent(baseEvent, adRequestContext);
        // Only types that get() resolves in eventTypeDependenceMap are treated as hosts.
        if (eventTypeDependenceMap.get(eventType) != null) {
            final String hashString = getHashString(baseEvent);
            if (!StringUtils.isEmpty(hashString)) {
                final ConcurrentHashMap<String, ConcurrentLinkedQueue<ParkableTask>> concurrentHashMap = eventsDependenceMap.get(eventType);
                // An existing queue is kept, so a repeated host event for the same bid id does not
                // discard tasks already parked.
                concurrentHashMap.putIfAbsent(hashString, new ConcurrentLinkedQueue<ParkableTask>());
            }
        } else {
            log.debug("addHostEvent", "Not a host event according to eventsDependenceMap.");
        }
    }

    /**
     * The host event type a dependent event type waits for, or null when it has none.
     */
    EligibleEvent getHostEventType(final EligibleEvent dependentEventType) {
        return eventTypeDependenceMap.inverse().get(dependentEventType);
    }

    /**
     * Returns the live map, not a copy.
     */
    HashMap<EligibleEvent, ConcurrentHashMap<String, ConcurrentLinkedQueue<ParkableTask>>> getEventsDependenceMap () { return this.eventsDependenceMap;}

    /* Periodic worker might call this */
    /* Put parked or aged parkable tasks back in the appropriate helper queues and drop those over the retry threshold */
    void handlePeriodicReporting () {
        // Initialize counter map that will be used to send periodic dependent event parking queue size to metrics.
        final HashMap<String, Integer> parkingQueueSizes = new HashMap<>();

        // Each queue is drained fully and then refilled with the tasks that stay parked.
        for (final ConcurrentHashMap<String, ConcurrentLinkedQueue<ParkableTask>> hashMap : eventsDependenceMap.values()) {
            for (final ConcurrentLinkedQueue<ParkableTask> dependentEventsQueue : hashMap.values()) {
                // Tasks that stay are collected here and re-added after the loop. Re-adding them
                // while polling would keep the queue non-empty and the loop would never end.
                final List<ParkableTask> tasksToBeParked = new ArrayList<>();
                while (!dependentEventsQueue.isEmpty()) {
                    final ParkableTask dependentTask = dependentEventsQueue.poll();
                    // PARKED_RETRY_COUNT is read for each task, so a config change takes effect in
                    // the middle of a pass.
                    final Integer parkedRetryCount = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getInteger(
                            BlackbirdArcusManagedProperty.PARKED_RETRY_COUNT).intValue();
                    // The comparison is strictly greater. With a threshold of 3, a task parked 3
                    // times stays and a task parked 4 times is dropped.
                    if (dependentTask.getParkingRetryCount() > parkedRetryCount) {
                        // Task was attempted to be parked more than parkedRetryCount times. Not parking it anymore.
                        log.debug("handlePeriodicReporting", "Retry threshold for reached. Dropping parked task. Task = ",
                                dependentTask.getSimpleName(), " UniqueId = " + dependentTask.getUniqueId());
                        Metrics.getMetrics().recordCounterMetrics(BlackbirdMetrics.Blackbird.getMetricsWithFields(
                                BlackbirdMetrics.Blackbird.DROPPED_PARKED_EVENT, dependentTask.getSimpleName(),
                                dependentTask.getPriority().toString()));

                        MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(
                                MinervaBlackbirdMetrics.DROPPED_PARKED_EVENT.getMetricDef(), new HashMap<MinervaMetricDimensions, Object>() {
                                    {
                                        put(MinervaMetricDimensions.NETWORK_TASK, dependentTask.getSimpleName());
                                        put(MinervaMetricDimensions.PRIORITY, dependentTask.getPriority().toString());
                                    }
                                }
                        ));
                        // A dropped task is not re-added to any queue, so it is lost after the
                        // metrics are recorded.
                        continue;
                    }
                    // Unparked tasks leave the parking queue, and only their network task goes to
                    // the helper queue of their priority.
                    if (dependentTask.isEligibleForUnpark()) {
                        // Task is eligible for unparking; move it to the helper queue of its priority.
                        blackbirdQueueManager.getPriorityQueueMap().get(dependentTask.getPriority()).getHelperQueue().add(dependentTask.getNetworkTask());
                    } else {
                        // Keep the task parked and count it per task name for metrics.
                        tasksToBeParked.add(dependentTask);
                        // Sizes are summed by task name across all host types and bid ids, not per
                        // queue.
                        final Integer numTasks = parkingQueueSizes.get(dependentTask.getSimpleName());
                        if (numTasks == null) {
                            parkingQueueSizes.put(dependentTask.getSimpleName(), 1);
                        } else {
                            parkingQueueSizes.put(dependentTask.getSimpleName(), numTasks + 1);
                        }
                    }
                }
                dependentEventsQueue.addAll(tasksToBeParked);
                // The parking queue is saved after each queue is processed, including queues that
                // were empty.
                blackbirdQueueManager.saveParkingQueue();
            }
        }
        // Send the parking queue stats to Metrics.
        for (final Map.Entry<String, Integer> entry : parkingQueueSizes.entrySet()) {
            // A name appears here only if at least one task with that name stayed parked in this
            // pass.
            Metrics.getMetrics().recordCounterMetrics(BlackbirdMetrics.Blackbird.getMetricsWithFields(
                    BlackbirdMetrics.Blackbird.PARKING_QUEUE_SIZE, entry.getKey()), entry.getValue());
        }
    }

    /* When a host event completes, clear its parking queue and add all its dependents to the helper queues.
     NB:: For host tasks without any parked tasks, this function just returns,without doing anything. */
    void removeHostEvent(@NonNull final BaseEvent baseEvent, @NonNull final AdRequestContext adRequestContext) {
        // Add parked tasks to helper queue.
        final EligibleEvent eventType = BaseReportingHandler.getEligibleEvent(baseEvent, adRequestContext);
        // Only types that get() resolves count as hosts. For other types nothing is released.
        if (eventTypeDependenceMap.get(eventType) != null) {
            final ConcurrentHashMap<String, ConcurrentLinkedQueue<ParkableTask>> parkingQueueHashMap = eventsDependenceMap.get(eventType);
            final String hashString = getHashString(baseEvent);

            // A host without a bid id never had a queue created in addHostEvent, so there is
            // nothing to release.
            if (StringUtils.isEmpty(hashString)) {
                log.debug("removeHostEvent", "No hashString for the host event. Event = " + baseEvent);
                return;
            }
            // Move all parked tasks to helper queue so that they can compete for being added to the worker queues based on their
            // priorities.
            ConcurrentLinkedQueue<ParkableTask> concurrentLinkedQueue = new ConcurrentLinkedQueue<>();

            // If no queue exists for this bid id, the empty placeholder makes the drain loop below
            // do nothing.
            synchronized (parkingQueueHashMap) {
                if (parkingQueueHashMap.containsKey(hashString)) {
                    concurrentLinkedQueue = parkingQueueHashMap.get(hashString);
                }
                // The key is removed before draining, so later addDependent calls for this bid id
                // return false instead of parking on a queue that will not be drained again.
                parkingQueueHashMap.remove(hashString);
            }
            while (concurrentLinkedQueue != null && !concurrentLinkedQueue.isEmpty()) {
                final ParkableTask thisTask = concurrentLinkedQueue.poll();
                log.debug("removeHostEvent", "Adding task " + thisTask.getSimpleName() + " to helper queue.",
                        "Priority = " + thisTask.getPriority(), "UniqueId = " + thisTask.getUniqueId());
                // NOTE::We are not restoring last parking retry time or retry count of the task here.
                blackbirdQueueManager.getPriorityQueueMap().get(thisTask.getPriority()).getHelperQueue().add(thisTask.getNetworkTask());
            }
        }
    }

    /**
     * The whole map is replaced, not mutated. The field is volatile, so readers see either the old
     * map or the new one.
     */
    void setEventTypeDependenceMap(final HashBiMap<EligibleEvent, EligibleEvent> eventTypeDependenceMap) {
        this.eventTypeDependenceMap = eventTypeDependenceMap;
    }

    /**
     * Replaces every parking queue at once. Tasks in the previous map are no longer reachable from
     * here.
     */
    void setEventsDependenceMap(final HashMap<EligibleEvent, ConcurrentHashMap<String, ConcurrentLinkedQueue<ParkableTask>>> eventsDependenceMap) {
        this.eventsDependenceMap = eventsDependenceMap;
    }

}
