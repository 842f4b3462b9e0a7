/*
 * Contract for queued items: priority, name, wrapped event, network task and a settable nanosecond
 * queue-entry timestamp.
 */
package com.amazon.kso.blackbird.blackbirdQueues;

public interface BlackbirdQueueItem {
    BlackbirdQueueManager.PRIORITY getPriority();

    String getSimpleName();

    BlackbirdQueueEvent getBlackbirdQueueEvent();

    NetworkTask getNetworkTask();

    void setPriorityQueueEntryTimeNano(long queueEntryTimeNano);

    long getPriorityQueueEntryTimeNano();
}
