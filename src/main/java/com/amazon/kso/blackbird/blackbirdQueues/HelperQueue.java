/*
 * Buffers network tasks for one priority level between that level's priority queue and its
 * executor. scheduleNext() first refills the buffer, pulling work while the event count is under
 * twice the configured threshold, and steals one task from another priority's buffer if it is
 * still empty. It then takes the head task and either runs it or drops it based on account state.
 * add() puts a task in the buffer and at once submits the oldest buffered task while the
 * executor's pending queue is short. The executor, batch list and owning priority queue are fixed
 * for a given priority when the object is built.
 */
package com.amazon.kso.blackbird.blackbirdQueues;

import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueManager.PRIORITY;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.metrics.Metrics;
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetricDimensions;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;
import com.amazon.kso.blackbird.util.PausableThreadPoolExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import lombok.NonNull;

public class HelperQueue {
    private static final Logger log = new Logger("kso.HelperQueue");

    private final BlackbirdQueueManager blackbirdQueueManager;
    private ConcurrentLinkedQueue<NetworkTask> hQueue;
    private PausableThreadPoolExecutor executor;
    private final BatchList batchList;
    private final PRIORITY priority;
    private BlackbirdPriorityQueue blackbirdPriorityQueue;
    
    /**
     * The executor is looked up once here for this priority and reused by add(); a batchList of
     * null means tasks come straight from the priority queue rather than in batches.
     */
    HelperQueue(BlackbirdPriorityQueue blackbirdPriorityQueue, PRIORITY priority, BatchList batchList) {
        this.blackbirdQueueManager = blackbirdPriorityQueue.getBlackbirdQueueManager();
        hQueue = new ConcurrentLinkedQueue<>();
        executor = blackbirdQueueManager.getExecutor(priority);
        this.batchList = batchList;
        this.priority = priority;
        this.blackbirdPriorityQueue = blackbirdPriorityQueue;
    }

    /*
     * Poll a task from another HelperQueue, in priority order, and add it to the current helper queue.
     */
    private void addTaskFromOtherHelperQueues() {
        // Keys are copied into a list so they can be sorted with the PRIORITY comparator, and the
        // map is visited in that order.
        List<PRIORITY> list = new ArrayList<>(blackbirdQueueManager.getPriorityQueueMap().keySet());
        Collections.sort(list, PRIORITY.getComparator());
        for (PRIORITY priority : list) {
            if (priority.equals(this.priority)) {
                /*
                 * Don't poll tasks from the called HelperQueue.
                 */
                continue;
            }
            // The key came from the same map, so get() finds an entry; only the first non-empty
            // other helper queue gives up a task.
            NetworkTask networkTask = blackbirdQueueManager.getPriorityQueueMap().get(priority).getHelperQueue()
                    .poll();
            if (networkTask != null) {
                log.info("addTaskFromOtherHelperQueues",
                        "Added tasks from helper queue with Priority = " + networkTask.getPriority() + " to helper queue with Priority = " + this.priority);
                // The stolen task goes through add(), so it may be handed to the executor right
                // away instead of waiting in this queue.
                add(networkTask);
                // At most one task is moved per call, which keeps one starved priority from
                // draining the others.
                break;
            }
        }
    }

    /*
     * If the HelperQueue is below threshold, pick up new tasks from priority queue.
     */
    private void addTasksToHelperQueueIfNeeded() {
        boolean isAdded = false;

        if (blackbirdPriorityQueue.isEmpty()) {
            log.debug("addTasksToHelperQueueIfNeeded", "No more items in priority queue. Priority = " + priority);
        }
        // Refilling only starts below the threshold but then goes on up to twice the threshold
        // (see shouldPickMoreTasks), so a queue hovering near the limit isn't topped up on every
        // call.
        if (isHelperQueueSizeBelowThreshold() && !blackbirdPriorityQueue.isEmpty()) {
            // The loop ends only when the helper queue counts at least twice the threshold or the
            // priority queue reports empty, so each pass must move work out of one of them.
            while (shouldPickMoreTasks() && !blackbirdPriorityQueue.isEmpty()) {
                if (batchList == null) {
                    log.debug("addTasksToHelperQueueIfNeeded", "Trying to add tasks directly from priority queue to helper queue. Priority = " + priority);
                    blackbirdPriorityQueue.addTaskToHelperQueue();
                } else {
                    log.debug("addTasksToHelperQueueIfNeeded", "Trying to add tasks from batchList to helper queue. Priority = " + priority);
                    batchList.addTaskToHelperQueue();
                    // Only the batch path sets this flag, so the priority queue is saved only when
                    // batches were drawn from it.
                    isAdded = true;
                }
            }
        }

        if (isAdded) {
            blackbirdQueueManager.savePriorityQueue(priority);
        }

        /*
         * If the current helper queue is empty, we try to poll a task from other helper queues.
         */
        if (isEmpty()) {
            log.debug("addTasksToHelperQueueIfNeeded", "Trying to add tasks from other helper queues. Priority = " + priority);
            addTaskFromOtherHelperQueues();
        }
    }

    /*
     * Returns the number of events in the helper queue.
     */
    private int eventsCountInHelperQueue() {
        // With batching each queued task counts as a whole batch; for example 3 tasks with a batch
        // size of 10 give 30 events.
        int eventCount = batchList == null ? hQueue.size() : hQueue.size() * batchList.getBatchSize();
        log.debug("eventsCountInHelperQueue", "EventCount = " + eventCount + " Priority = " + priority);
        return eventCount;
    }

    /*
     * Returns the task at the head of the queue.
     */
    private NetworkTask poll() {
        return hQueue.poll();
    }

    /*
     * The flag for determining if more tasks should be taken, using twice the HELPER_QUEUE_SIZE_THRESHOLD as limit.
     */
    private boolean shouldPickMoreTasks() {
        // With a threshold of 5 this keeps pulling while fewer than 10 events are buffered.
        if (eventsCountInHelperQueue() < ArcusManager.getInstance(ArcusManagerType.BLACKBIRD)
                                            .getInteger(BlackbirdArcusManagedProperty.HELPER_QUEUE_SIZE_THRESHOLD) * 2) {
            log.debug("shouldPickMoreTasks ? Yes", "Priority = " + priority);
            return true;
        } else {
            log.debug("shouldPickMoreTasks ? No", "Priority = " + priority);
            return false;
        }
    }

    protected void add(@NonNull NetworkTask networkTask) {
        // The task is queued first and the head is polled afterwards, so the task submitted is the
        // oldest one buffered, which may not be the one just added.
        hQueue.add(networkTask);
        // The check is on the executor's pending work queue, not on its running threads; at or
        // above EXECUTOR_SUBMISSION_THRESHOLD the task just waits for a later scheduleNext().
        if (executor.getQueue().size() < ArcusManager.getInstance(ArcusManagerType.BLACKBIRD)
                                            .getInteger(BlackbirdArcusManagedProperty.EXECUTOR_SUBMISSION_THRESHOLD)) {
            log.info("add", "Submitting task to executor. Priority = " + priority);
            NetworkTask polledTask = poll();
            if (polledTask != null) {
                polledTask.executeTask(executor);
            }
        } else {
            log.info("add", "Executor already full. Keeping task in helper queue. Priority = " + priority);
        }
    }

    protected boolean isEmpty() {
        return hQueue.isEmpty();
    }

    boolean isHelperQueueSizeBelowThreshold() {
        // Strictly below: with a threshold of 5, a count of 5 already means the queue is not
        // accepting tasks.
        if (eventsCountInHelperQueue() <
            ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getInteger(BlackbirdArcusManagedProperty.HELPER_QUEUE_SIZE_THRESHOLD)) {
            log.debug("isHelperQueueAcceptingTasks ? Yes", "Priority = " + priority);
            return true;
        } else {
            log.debug("isHelperQueueAcceptingTasks ? No", "Priority = " + priority);
            return false;
        }
    }

    /**
     * Synchronized so that the refill and the following poll of one call are not interleaved with
     * another scheduleNext() on this instance.
     */
    synchronized void scheduleNext() {
        addTasksToHelperQueueIfNeeded();
        NetworkTask networkTask = poll();
        if (networkTask != null) {
            log.debug("scheduleNext",
                    "Scheduling next task",
                    "Priority of next task", networkTask.getPriority(),
                    "Next task id", networkTask.getUniqueId(),
                    "Next task simpleName", networkTask.getSimpleName());
            // Tasks that don't need account info run at once; the others depend on the account
            // manager's state.
            if (!networkTask.isAccountInfoNeeded()) {
                networkTask.executeTask(blackbirdQueueManager.getExecutor(priority));
            } else {
                // A dropped task is still reported through onExecutionComplete so the manager
                // treats it as finished, and counters are recorded in both metric systems with the
                // reason "AccountNeverSynced".
                if (blackbirdQueueManager.getAmazonAccountManager().hasNeverSynced()) {
                    log.info("scheduleNext", "Dropping NetworkTask since no account info available as sync has " +
                                             "never happened: " + networkTask.getUniqueId());

                    Metrics.getMetrics().recordCounterMetrics(
                            BlackbirdMetrics.Blackbird.getMetricsWithFields(
                                    BlackbirdMetrics.Blackbird.NETWORK_TASK_DROPPED,
                                    "AccountNeverSynced",
                                    networkTask.getSimpleName()));
                    MinervaMetrics.getMetrics().recordCounterMetric(
                            MinervaBlackbirdMetrics.getMetricsWithDimensions(
                                    MinervaBlackbirdMetrics.NETWORK_TASK_DROPPED.getMetricDef(),
                                    new HashMap<MinervaMetricDimensions, Object>() {{
                                        put(MinervaMetricDimensions.DESCRIPTION, "AccountNeverSynced");
                                        put(MinervaMetricDimensions.NETWORK_TASK, networkTask.getSimpleName());
                                    }}));
                    blackbirdQueueManager.onExecutionComplete(networkTask);
                } else if (blackbirdQueueManager.getAmazonAccountManager().hasAmazonAccount()) {
                    log.info("scheduleNext", "Account manager has account info? Y");
                    networkTask.executeTask(blackbirdQueueManager.getExecutor(priority));
                } else {
                    log.info("scheduleNext", "Skipping NetworkTask since no account info available.");
                    Metrics.getMetrics().recordCounterMetrics(
                            BlackbirdMetrics.Blackbird.getMetricsWithFields(
                                    BlackbirdMetrics.Blackbird.NETWORK_TASK_DROPPED,
                                    "NoAccount",
                                    networkTask.getSimpleName()));
                    MinervaMetrics.getMetrics().recordCounterMetric(
                            MinervaBlackbirdMetrics.getMetricsWithDimensions(
                                    MinervaBlackbirdMetrics.NETWORK_TASK_DROPPED.getMetricDef(),
                                    new HashMap<MinervaMetricDimensions, Object>() {{
                                        put(MinervaMetricDimensions.DESCRIPTION, "NoAccount");
                                        put(MinervaMetricDimensions.NETWORK_TASK, networkTask.getSimpleName());
                                    }}));
                    blackbirdQueueManager.onExecutionComplete(networkTask);
                }
            }
        } else {
            log.debug("scheduleNext", "No tasks in queue. Priority = " + priority);
        }
    }

    void setBlackbirdPriorityQueue(BlackbirdPriorityQueue blackbirdPriorityQueue) {
        this.blackbirdPriorityQueue = blackbirdPriorityQueue;
    }

    /**
     * Replaces the backing queue; tasks still in the old queue are no longer seen by poll(), add()
     * or isEmpty().
     */
    void sethQueue(ConcurrentLinkedQueue<NetworkTask> hQueue) {
        this.hQueue = hQueue;
    }
}
