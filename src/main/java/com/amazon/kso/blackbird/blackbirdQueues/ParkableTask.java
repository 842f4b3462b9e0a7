/*
 * Wraps a NetworkTask with the event and ad request context it belongs to, so a parked task can be
 * retried later and rebuilt into a queue event. Priority, name, id and parking retry count come
 * from the wrapped task, so the retry count lives on the NetworkTask and is shared with anything
 * else holding it. The last retry time is kept here and isEligibleForUnpark() compares it with a
 * configured interval.
 */
package com.amazon.kso.blackbird.blackbirdQueues;

import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;
import com.amazon.kso.blackbird.service.ads.adContexts.AdRequestContext;
import com.amazon.kso.blackbird.service.events.BaseEvent;

import lombok.NonNull;

public class ParkableTask {
    private final NetworkTask networkTask;
    private final BaseEvent baseEvent;
    private final AdRequestContext adRequestContext;
    private long lastParkingRetryTimeInMs;

    public ParkableTask(@NonNull NetworkTask networkTask, @NonNull BaseEvent baseEvent, @NonNull AdRequestContext adRequestContext, int parkingRetryCount) {
        this(networkTask, baseEvent, adRequestContext);
        // Overwrites whatever retry count the task already had, letting a restored task resume its
        // count.
        this.networkTask.setParkingRetryCount(parkingRetryCount);
    }

    public ParkableTask(@NonNull NetworkTask networkTask, @NonNull BaseEvent baseEvent, @NonNull AdRequestContext adRequestContext) {
        this.networkTask = networkTask;
        this.baseEvent = baseEvent;
        this.adRequestContext = adRequestContext;
    }

    AdRequestContext getAdRequestContext() {
        return adRequestContext;
    }

    BaseEvent getBaseEvent() {
        return baseEvent;
    }

    BlackbirdQueueEvent getBlackbirdQueueEvent() {
        // Builds a new event object on each call from the stored event and context.
        return new BlackbirdQueueEvent(this.baseEvent, this.adRequestContext);
    }

    NetworkTask getNetworkTask() {
        return networkTask;
    }

    int getParkingRetryCount() {
        return networkTask.getParkingRetryCount();
    }

    BlackbirdQueueManager.PRIORITY getPriority() {
        return networkTask.getPriority();
    }

    String getSimpleName() {
        return networkTask.getSimpleName();
    }

    String getUniqueId() {
        return networkTask.getUniqueId();
    }

    synchronized void incrementParkingRetryCount() {
        networkTask.incrementParkingRetryCount();
    }

    boolean isEligibleForUnpark() {
        // Whole seconds via integer division and a strict comparison: with an interval of 60,
        // 60,999 ms elapsed gives 60 and is not eligible, while 61,000 ms gives 61 and is; if the
        // retry time was never set it is 0, so the task is eligible at once.
        return ((System.currentTimeMillis() - lastParkingRetryTimeInMs) / 1000 >
                ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getInteger(BlackbirdArcusManagedProperty.PERIODIC_PARKED_REPORTING_INTERVAL_S));
    }

    void setLastParkingRetryTimeInMs(long lastParkingRetryTimeInMs) {
        this.lastParkingRetryTimeInMs = lastParkingRetryTimeInMs;
    }
}
