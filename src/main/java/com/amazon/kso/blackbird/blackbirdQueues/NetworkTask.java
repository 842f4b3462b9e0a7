/*
 * Base for network work run as an Android AsyncTask on an executor picked by the caller.
 * executeTask() asks parkIfNeeded() first; a task that is not parked is registered with the queue
 * manager as running and then executed. doInBackground() times performInBackground(), logs and
 * swallows any exception, records the timing metric and then reports completion to the manager;
 * onCancelled() reports completion too. Subclasses change behaviour by overriding
 * performInBackground(), parkIfNeeded(), isAccountInfoNeeded(), shouldDedupeOtherTasks() and
 * unparkDependents().
 */
package com.amazon.kso.blackbird.blackbirdQueues;

import android.os.AsyncTask;

import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.metrics.Metrics;

import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.NonNull;

public class NetworkTask extends AsyncTask<Void, Void, Void> implements BlackbirdQueueItem {
    private final Logger log = new Logger("kso.NetworkTask");
    /**
     * Random per instance; getUniqueId() exposes it for logs and for the ids used by wrappers such
     * as ParkableTask.
     */
    private final UUID uuid = UUID.randomUUID();
    private BlackbirdQueueManager.PRIORITY priority;
    private long priorityQueueEntryTimeNano;
    private BlackbirdQueueManager blackbirdQueueManager;
    private String simpleName;
    /**
     * Atomic so counts changed from different threads are not lost.
     */
    private AtomicInteger parkingRetryCount =
            new AtomicInteger(0);

    public NetworkTask(BlackbirdQueueManager blackbirdQueueManager, @NonNull String simpleName) {
        this.blackbirdQueueManager = blackbirdQueueManager;
        this.simpleName = simpleName;
        log.debug("NetworkTask.Constructor", "Created task: " + getUniqueId());
    }

    /**
     * When a priority is set, its name becomes an extra field of the timer metric, so timings are
     * split by priority.
     */
    private void recordExecutionTimeDuration(long startTimeNano) {
        if (priority == null) {
            Metrics.getMetrics().recordTimerMetrics(BlackbirdMetrics.Blackbird.getMetricsWithFields(BlackbirdMetrics.Blackbird.TASK_EXECUTION_TIME, getSimpleName()), startTimeNano);
        } else {
            Metrics.getMetrics().recordTimerMetrics(
                    BlackbirdMetrics.Blackbird.getMetricsWithFields(BlackbirdMetrics.Blackbird.TASK_EXECUTION_TIME, getSimpleName(), getPriority().toString()),
                    startTimeNano);
        }
    }

    @SuppressWarnings("unused") protected synchronized void cancel() {
        // Passing true lets AsyncTask interrupt the thread if the task is already running.
        cancel(true);
    }

    public void checkConnectivity() {
        blackbirdQueueManager.checkConnectivity();
    }

    @Override public Void doInBackground(Void... params) {
        long requestStart = System.nanoTime();
        try {
            log.info("Executing task. priority = " + getPriority(), "simpleName = " + getSimpleName());
            log.verbose("doInBackground", String.format("Executing in background task, threadId=%s, uniqueId=%s, type=%s",
                    Thread.currentThread().getId(), getUniqueId(), getClass().getName()));
            performInBackground();
        } catch (Exception e) {
            log.error("doInBackground","Exception while running Network task: " + this.toString(), e);
        }

        recordExecutionTimeDuration(requestStart);
        // A task with no priority set is not reported as complete to the manager.
        if (priority != null) {
            blackbirdQueueManager.onExecutionComplete(this);
        }
        return null;
    }

    protected void executeTask(@NonNull Executor executor) {
        // A parked task is neither registered as running nor executed; AsyncTask throws if the
        // same instance is executed twice, so each task object can run only once.
        if (!parkIfNeeded()) {
            blackbirdQueueManager.addToRunningTasks(this);
            executeOnExecutor(executor, new Void[]{});
        }
    }

    @Override public BlackbirdQueueEvent getBlackbirdQueueEvent() {
        return null;
    }

    @Override public NetworkTask getNetworkTask() {
        return this;
    }

    public int getParkingRetryCount() {
        return parkingRetryCount.get();
    }

    @Override public BlackbirdQueueManager.PRIORITY getPriority() {
        return priority;
    }

    @Override public long getPriorityQueueEntryTimeNano() {
        return priorityQueueEntryTimeNano;
    }

    @Override public String getSimpleName() {
        return simpleName;
    }

    public String getUniqueId() {
        if (uuid != null) {
            return uuid.toString();
        }

        return "No ID.";
    }

    void incrementParkingRetryCount() {
        parkingRetryCount.incrementAndGet();
    }

    /* This is to inform the task whether account info is needed to execute this network task. */
    public boolean isAccountInfoNeeded() {
        return false;
    }

    /**
     * AsyncTask calls this instead of the normal post-execute step after a cancel, so the manager
     * is told the task ended even though it did not finish its work.
     */
    @Override protected void onCancelled() {
        super.onCancelled();
        log.debug("onCancelled","Cancelled Task: " + getUniqueId());
        blackbirdQueueManager.onExecutionComplete(this);
    }

    /* Returns true when the task has been parked instead of being executed. Tasks that have to wait for other tasks
     override the below method. */
    public boolean parkIfNeeded() {
        return false;
    }

    protected Void performInBackground() {
        return null;
    }

    void setParkingRetryCount(int parkingRetryCount) {
        this.parkingRetryCount.set(parkingRetryCount);
    }

    public void setPriority(BlackbirdQueueManager.PRIORITY priority) {
        this.priority = priority;
    }

    @Override public void setPriorityQueueEntryTimeNano(long priorityQueueEntryTimeNano) {
        this.priorityQueueEntryTimeNano = priorityQueueEntryTimeNano;
    }

    /*
    By default other tasks are deduped. Override this for special dedupe logic. */
    public boolean shouldDedupeOtherTasks() {
        return true;
    }

    /* Used to unpark tasks which are dependant on the current task. Override when there are tasks that depend on the
    current task that needs to be unparked. */
    public void unparkDependents() {
    }
}
