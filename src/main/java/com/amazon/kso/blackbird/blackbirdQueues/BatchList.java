/*
 * Collects queue events of one priority into batches and turns them into NetworkTasks on the
 * owning BlackbirdPriorityQueue's helper queue. Each event is first offered to the non-batched
 * path, which covers third-party tasks and Java reporting tasks. If that path yields tasks, the
 * pending batch is flushed ahead of them. Otherwise a third-party event is dropped and a
 * first-party event waits in batchEventsList. The batch is flushed once it reaches batchSize, or
 * when handlePeriodicReporting finds its oldest entry older than the configured interval. A flush
 * converts the whole batch with the reporting handler chosen from its first event.
 */
package com.amazon.kso.blackbird.blackbirdQueues;

import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;
import com.amazon.kso.blackbird.clientEvents.handlers.reporting.BaseReportingHandler;
import com.amazon.kso.blackbird.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import lombok.NonNull;

class BatchList {
    private static final Logger log = new Logger("kso.BatchList");
    private final BlackbirdQueueManager blackbirdQueueManager;
    /**
     * Pending events in arrival order; the head is the oldest, which handlePeriodicReporting
     * relies on to measure batch age.
     */
    private final ConcurrentLinkedQueue<BlackbirdQueueEvent> batchEventsList;

    private final BlackbirdQueueManager.PRIORITY priority;
    /**
     * Flush threshold: a batch moves once it holds at least this many events.
     */
    private final int batchSize;
    /**
     * Not final because setBlackbirdPriorityQueue can swap it, while blackbirdQueueManager stays
     * the one read from the queue passed to the constructor.
     */
    private BlackbirdPriorityQueue blackbirdPriorityQueue;

    BatchList(@NonNull BlackbirdPriorityQueue blackbirdPriorityQueue,
              @NonNull BlackbirdQueueManager.PRIORITY priority, int batchSize) {
        // These checks enforce the @NonNull contract at runtime, throwing NullPointerException
        // named after the parameter.
        if (blackbirdPriorityQueue == null) {
            throw new NullPointerException("blackbirdPriorityQueue");
        }
        if (priority == null) {
            throw new NullPointerException("priority");
        }
        this.blackbirdPriorityQueue = blackbirdPriorityQueue;
        this.priority = priority;
        blackbirdQueueManager = blackbirdPriorityQueue.getBlackbirdQueueManager();
        batchEventsList = new ConcurrentLinkedQueue<BlackbirdQueueEvent>();
        this.batchSize = batchSize;
    }

    /**
     * Returns true only when the event produced at least one task, and only then is the pending
     * batch flushed.
     */
    private synchronized boolean addNonBatchedTasks(@NonNull BlackbirdQueueEvent blackbirdQueueEvent) {
        if (blackbirdQueueEvent == null) {
            throw new NullPointerException("blackbirdQueueEvent");
        }

        List<NetworkTask> networkTasks = getTasksForNonBatchedEvent(blackbirdQueueEvent);
        if (networkTasks == null || networkTasks.isEmpty()) {
            return false;
        }

        // Flushing first puts older batched events on the helper queue ahead of this event's
        // tasks, so reporting keeps arrival order.
        moveBatchedEventsToHelperQueue();
        for (NetworkTask networkTask : networkTasks) {
            networkTask.setPriority(priority);
            blackbirdPriorityQueue.getHelperQueue().add(networkTask);
        }
        return true;
    }

    private synchronized void addToBatchEventsList(@NonNull BlackbirdQueueEvent blackbirdQueueEvent) {
        if (blackbirdQueueEvent == null) {
            throw new NullPointerException("blackbirdQueueEvent");
        }

        // handlePeriodicReporting measures a batch's age from this timestamp.
        blackbirdQueueEvent.setBatchListEntryTimeMs(System.currentTimeMillis());
        batchEventsList.add(blackbirdQueueEvent);
        log.debug("addEventToEventsList", "Event added to batchList. Priority = " + priority);
    }

    /**
     * Polls until empty, so events added by another thread during the loop are drained as well.
     */
    private List<BlackbirdQueueEvent> getEventsFromBatchEventsList() {
        List<BlackbirdQueueEvent> eventsList = new ArrayList<>();
        while (!batchEventsList.isEmpty()) {
            eventsList.add(batchEventsList.poll());
        }
        return eventsList;
    }

    @SuppressWarnings("unchecked")
    private List<NetworkTask> getTasksForNonBatchedEvent(@NonNull BlackbirdQueueEvent blackbirdQueueEvent) {
        if (blackbirdQueueEvent == null) {
            throw new NullPointerException("blackbirdQueueEvent");
        }
        List<NetworkTask> networkTasks;
        // Third-party events always return from this branch, even with an empty or null list, and
        // add then drops them instead of batching.
        if (blackbirdQueueEvent.isThirdPartyEvent()) {
            log.debug("getTasksForNonBatchedEvent", "Found 3P event. Creating a task for it.");
            networkTasks = blackbirdQueueManager.getJsReportTaskGenerator().get3PTasks(blackbirdQueueEvent, blackbirdQueueManager);
            return networkTasks;
        }

        // Returning an empty list sends first-party JS-reporting events into the batch instead of
        // giving them their own task.
        if (BaseReportingHandler.is1PJsReportingEnabled(blackbirdQueueEvent)) {
            return Collections.emptyList();
        }

        log.debug("getTasksForNonBatchedEvent", "Found Java reporting event. Creating a task for it.");
        BaseReportingHandler baseReportingHandler =
                blackbirdQueueManager.getReportingHandlerSelector().getHandler(
                        blackbirdQueueEvent.getAdRequestContext(), blackbirdQueueEvent.getBaseEvent());
        // If the handler returns no tasks, the event falls through to batching as well.
        networkTasks = baseReportingHandler.getJavaReportTask(blackbirdQueueEvent, blackbirdQueueManager);
        return networkTasks;
    }

    private boolean isBatchFull() {
        log.debug("isBatchFull", "Current batch size = " + batchEventsList.size(),
                "BatchSize Threshold = " + batchSize, "Priority = " + priority);
        // e.g. with batchSize 5, adding the fifth pending event makes this true; with batchSize 0
        // or less it is true even for an empty batch.
        return batchEventsList.size() >= batchSize;
    }

    @SuppressWarnings("unchecked")
    private synchronized void moveBatchedEventsToHelperQueue() {
        List<BlackbirdQueueEvent> eventsList = getEventsFromBatchEventsList();
        if (!eventsList.isEmpty()) {
            log.debug("moveBatchedEventsToHelperQueue", "eventsListSize = " + eventsList.size() + ". Priority = " + priority);
            // All drained events are converted by the handler selected for the first one.
            BlackbirdQueueEvent blackbirdQueueEventHead = eventsList.get(0).getBlackbirdQueueEvent();

            List<NetworkTask> networkTasks = blackbirdQueueManager
                    .getReportingHandlerSelector().getHandler(
                            blackbirdQueueEventHead.getAdRequestContext(),
                            blackbirdQueueEventHead.getBaseEvent())
                    .getNetworkTasks(eventsList, blackbirdQueueManager);

            // The drained events are not put back here, so when no tasks come out they leave the
            // batch for good.
            if (networkTasks == null || networkTasks.isEmpty()) {
                log.debug("moveBatchedEventsToHelperQueue", "No network tasks for events in eventsList. EventHead: " + blackbirdQueueEventHead.getSimpleName());
                return;
            }

            for (NetworkTask networkTask : networkTasks) {
                networkTask.setPriority(priority);
                blackbirdPriorityQueue.getHelperQueue().add(networkTask);
            }
        } else {
            log.debug("moveBatchedEventsToHelperQueue", "eventsList is empty. Priority = " + priority);
        }
    }

    /**
     * addNonBatchedTasks and the batching steps each take the lock separately, so add as a whole
     * is not one atomic step.
     */
    void add(@NonNull BlackbirdQueueEvent blackbirdQueueEvent) {
        if (blackbirdQueueEvent == null) {
            throw new NullPointerException("blackbirdQueueEvent");
        }
        if (addNonBatchedTasks(blackbirdQueueEvent)) {
            return;
        }

        if (blackbirdQueueEvent.isThirdPartyEvent()) {
            // nothing to do for 3P.
            return;
        }

        addToBatchEventsList(blackbirdQueueEvent);
        if (isBatchFull()) {
            moveBatchedEventsToHelperQueue();
        }
    }

    /**
     * Pulls items until the queue empties, a non-batched event yields tasks, or a full batch is
     * flushed. Fullness is checked only before each poll, so a batch that fills on the last queued
     * item is not flushed here. e.g. with batchSize 2 and two queued first-party events, both are
     * batched, the loop ends, and the batch waits for a later add or periodic check.
     */
    synchronized void addTaskToHelperQueue() {
        while (!blackbirdPriorityQueue.isEmpty()) {
            if (isBatchFull()) {
                moveBatchedEventsToHelperQueue();
                return;
            }
            BlackbirdQueueItem queueItem = blackbirdPriorityQueue.poll();

            if (queueItem == null) {
                return;
            }

            BlackbirdQueueEvent blackbirdQueueEvent = queueItem.getBlackbirdQueueEvent();
            if (addNonBatchedTasks(blackbirdQueueEvent)) {
                return;
            }

            if (blackbirdQueueEvent.isThirdPartyEvent()) {
                // nothing to do for 3P.
                continue;
            }

            addToBatchEventsList(blackbirdQueueEvent);
        }
    }

    int getBatchSize() {
        return batchSize;
    }

    void handlePeriodicReporting() {
        BlackbirdQueueEvent blackbirdQueueEvent = batchEventsList.peek();
        if (blackbirdQueueEvent != null) {
            // Age of the oldest pending event in whole seconds; integer division truncates, so
            // 2999 ms counts as 2.
            long interval = (System.currentTimeMillis() - blackbirdQueueEvent.getBatchListEntryTimeMs()) / 1000;
            // The interval is read from Arcus on every call, so a configuration change applies at
            // the next check.
            Long mDuration = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getLong(BlackbirdArcusManagedProperty.PERIODIC_BATCH_REPORTING_INTERVAL_S);
            if (interval >= mDuration) {
                moveBatchedEventsToHelperQueue();
            }
        }
    }

    /**
     * Only the queue reference changes; events already batched stay pending and go to the new
     * queue's helper queue at the next flush.
     */
    void setBlackbirdPriorityQueue(BlackbirdPriorityQueue blackbirdPriorityQueue) {
        this.blackbirdPriorityQueue = blackbirdPriorityQueue;
    }
}
