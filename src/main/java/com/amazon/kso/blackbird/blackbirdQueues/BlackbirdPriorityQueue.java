/*
 * Holds the pending items of one priority level in a concurrent FIFO queue, drops incoming items
 * once the queue reaches a size limit read from ArcusManager, and passes accepted work on to a
 * helper queue. After each accepted add, if the helper queue reports room, priority ZERO hands the
 * head item's network task straight to the helper queue, while other priorities poll the head item
 * and pass its event to their batch list. The batch list is built only for non-ZERO priorities and
 * is also given to the helper queue at construction. The entry time stamped in add is later used
 * by poll to time how long each item waited.
 */
package com.amazon.kso.blackbird.blackbirdQueues;

import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;
import com.amazon.kso.blackbird.clientEvents.handlers.reporting.MeasurablePixelReportEvent;
import com.amazon.kso.blackbird.clientEvents.handlers.reporting.ReportingUtils;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.metrics.Metrics;
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetricDimensions;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;
import com.amazon.kso.blackbird.service.events.BaseEvent;
import com.amazon.kso.blackbird.service.events.ads.ImpressionReportEvent;
import com.amazon.minerva.client.api.Predefined;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BlackbirdPriorityQueue implements Iterable<BlackbirdQueueItem> {
    private static final Logger log = new Logger("kso." + BlackbirdPriorityQueue.class.getSimpleName());

    final BlackbirdQueueManager.PRIORITY priority;
    final ConcurrentLinkedQueue<BlackbirdQueueItem> priorityQueue;
    /**
     * Null for priority ZERO, which selects the direct helper-queue path in add.
     */
    private BatchList batchList;
    private HelperQueue helperQueue;
    private final BlackbirdQueueManager blackbirdQueueManager;
    /**
     * Lets add log only the first drop in a run of consecutive drops; a successful add sets it
     * back to true.
     */
    private boolean emitDropItemLog = true;

    BlackbirdPriorityQueue(final BlackbirdQueueManager blackbirdQueueManager,
            final BlackbirdQueueManager.PRIORITY priority, final int maxBatchSize) {
        this.priority = priority;
        this.blackbirdQueueManager = blackbirdQueueManager;
        this.priorityQueue = new ConcurrentLinkedQueue<BlackbirdQueueItem>();
        this.batchList = BlackbirdQueueManager.PRIORITY.ZERO.equals(priority)
                ? null : new BatchList(this, priority, maxBatchSize);
        // For priority ZERO the helper queue is built with a null batch list.
        this.helperQueue = new HelperQueue(this, priority, this.batchList);
    }

    /**
     * The limit is read again on every call, so a changed property applies to the next add; for
     * example, with a limit of 500 and 500 items queued, the next add is dropped.
     */
    private boolean isPriorityQueueFull() {
        return priorityQueue.size() >=
                ArcusManager.getInstance(ArcusManagerType.BLACKBIRD)
                        .getInteger(BlackbirdArcusManagedProperty.PRIORITY_QUEUE_MAX_SIZE);
    }

    /**
     * Skips null, which poll returns from an empty queue, and passes the entry time that add
     * stamped on the item.
     */
    private void recordTimeDurationInPriorityQueue(BlackbirdQueueItem item) {
        if (item != null) {
            Metrics.getMetrics().recordTimerMetrics(
                    BlackbirdMetrics.Blackbird.getMetricsWithFields(
                            BlackbirdMetrics.Blackbird.TASK_DURATION_IN_PRIORITY_QUEUE,
                            priority.toString(), item.getSimpleName()),
                            item.getPriorityQueueEntryTimeNano());
        }
    }

    /**
     * Either drops the item, recording counters and a log line, or enqueues it and then tries to
     * move one head item onward.
     */
    void add(BlackbirdQueueItem item) {
        if (isPriorityQueueFull()) {
            // Stays null when the item carries no queue event, as with a plain network task.
            BaseEvent baseEvent = null;
            if (item.getBlackbirdQueueEvent() != null) {
                baseEvent = item.getBlackbirdQueueEvent().getBaseEvent();
            }
            // Reporting events get an extra counter with pfm and placement dimensions; instanceof
            // is false for null, so event-less items skip this branch.
            if (baseEvent != null &&
                    (baseEvent instanceof MeasurablePixelReportEvent || baseEvent instanceof ImpressionReportEvent)) {
                Metrics.getMetrics().recordCounterMetrics(
                        BlackbirdMetrics.Blackbird.getMetricsWithFields(
                                BlackbirdMetrics.Blackbird.PRIORITY_QUEUE_FULL_ITEM_DROPPED,
                                item.getSimpleName(),
                                ReportingUtils.getPfmFromAdRequestContext(
                                        item.getBlackbirdQueueEvent().getAdRequestContext()),
                                ReportingUtils.getPlacementName(baseEvent)));
                // record Minerva metrics
                final BaseEvent baseEventFinal = baseEvent;
                MinervaMetrics.getMetrics().recordCounterMetric(
                        MinervaBlackbirdMetrics.getMetricsWithDimensions(
                                MinervaBlackbirdMetrics.PRIORITY_QUEUE_FULL_ITEM_DROPPED.getMetricDef(),
                                new HashMap<MinervaMetricDimensions, Object>() {
                                    {
                                        put(MinervaMetricDimensions.PLACEMENT_NAME,
                                                ReportingUtils.getPlacementName(baseEventFinal));
                                        put(MinervaMetricDimensions.ITEM, item.getSimpleName());
                                        put(MinervaMetricDimensions.PRIORITY, priority.toString());
                                    }
                                },
                                new HashSet<Predefined>() {
                                    {
                                        add(Predefined.MARKETPLACE_ID);
                                        add(Predefined.COUNTRY_OF_RESIDENCE);
                                    }
                                }));
            }
            // Recorded for every dropped item, keyed by priority and item name.
            Metrics.getMetrics().recordCounterMetrics(
                    BlackbirdMetrics.Blackbird.getMetricsWithFields(
                            BlackbirdMetrics.Blackbird.PRIORITY_QUEUE_FULL_ITEM_DROPPED,
                            priority.toString(), item.getSimpleName()));
            // record Minerva metrics
            final BaseEvent baseEventFinal1 = baseEvent;
            // Complements the Minerva record above, so each dropped item produces exactly one
            // Minerva count; a null base event also lands here and gets an empty placement.
            if (!(baseEvent instanceof MeasurablePixelReportEvent || baseEvent instanceof ImpressionReportEvent)) {
                MinervaMetrics.getMetrics().recordCounterMetric(
                        MinervaBlackbirdMetrics.getMetricsWithDimensions(
                                MinervaBlackbirdMetrics.PRIORITY_QUEUE_FULL_ITEM_DROPPED.getMetricDef(),
                                new HashMap<MinervaMetricDimensions, Object>() {
                                    {
                                        // A network task item has no event, so no placement
                                        put(MinervaMetricDimensions.PLACEMENT_NAME, baseEventFinal1 != null
                                                ? ReportingUtils.getPlacementName(baseEventFinal1) : "");
                                        put(MinervaMetricDimensions.ITEM, item.getSimpleName());
                                        put(MinervaMetricDimensions.PRIORITY, priority.toString());
                                    }
                                },
                                new HashSet<Predefined>() {
                                    {
                                        add(Predefined.MARKETPLACE_ID);
                                        add(Predefined.COUNTRY_OF_RESIDENCE);
                                    }
                                }));
            }
            // Only the first drop after a successful add is logged, so a full queue does not log
            // on every rejected item.
            if (emitDropItemLog) {
                emitDropItemLog = false;
                log.info("add", "Dropping item as Priority Queue is full. Priority = " + priority);
            }
            return;
        }

        emitDropItemLog = true;
        // Read back by poll through recordTimeDurationInPriorityQueue to time the wait.
        item.setPriorityQueueEntryTimeNano(System.nanoTime());
        priorityQueue.add(item);
        log.info("add", "Item added to Priority Queue. Priority = " + priority);

        // Locking on this makes the threshold check and the hand-off a single step among
        // concurrent adds on this queue.
        synchronized (this) {
            if (helperQueue.isHelperQueueSizeBelowThreshold()) {
                // Priority ZERO has no batch list and goes straight to the helper queue; other priorities
                // move the next item's event into their batch list
                if (batchList == null) {
                    addTaskToHelperQueue();
                } else {
                    // Takes the head, which may be an older item than the one just added, and
                    // records its wait time; only the event moves to the batch list.
                    BlackbirdQueueItem itemToBatch = poll();
                    if (itemToBatch != null) {
                        batchList.add(itemToBatch.getBlackbirdQueueEvent());
                    }
                }
            }
        }
    }

    /**
     * Polls the queue directly rather than through poll, so no wait-time metric is recorded on
     * this path; an empty queue only logs at debug level.
     */
    void addTaskToHelperQueue() {
        BlackbirdQueueItem item = priorityQueue.poll();
        if (item != null) {
            helperQueue.add(item.getNetworkTask());
        } else {
            log.debug("addTaskToHelperQueue", "Priority queue is empty. Priority = " + priority);
        }
    }

    protected BatchList getBatchList() {
        return batchList;
    }

    protected BlackbirdQueueManager getBlackbirdQueueManager() {
        return blackbirdQueueManager;
    }

    protected HelperQueue getHelperQueue() {
        return helperQueue;
    }

    public BlackbirdQueueManager.PRIORITY getPriority() {
        return priority;
    }

    boolean isEmpty() {
        return priorityQueue.isEmpty();
    }

    /**
     * Returns the concurrent queue's own iterator, which is weakly consistent and does not fail
     * when items are added or removed while iterating.
     */
    @Override
    public Iterator<BlackbirdQueueItem> iterator() {
        return priorityQueue.iterator();
    }

    /**
     * Returns null when the queue is empty; the timer metric is recorded only for a non-null item.
     */
    BlackbirdQueueItem poll() {
        BlackbirdQueueItem item = priorityQueue.poll();
        recordTimeDurationInPriorityQueue(item);
        return item;
    }

    /**
     * ConcurrentLinkedQueue.size walks the whole queue, so each call, including the fullness check
     * in add, costs time proportional to the queue length.
     */
    int size() {
        return priorityQueue.size();
    }


}
