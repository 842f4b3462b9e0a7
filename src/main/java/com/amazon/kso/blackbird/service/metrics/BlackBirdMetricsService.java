/*
 * Contract for sending a batch of events tied to an ad request context. Callers must handle the
 * RemoteException that implementations may throw.
 */
package com.amazon.kso.blackbird.service.metrics;

import android.os.RemoteException;

import com.amazon.kso.blackbird.service.ads.adContexts.AdRequestContext;
import com.amazon.kso.blackbird.service.events.BaseEvent;

import java.util.List;

public interface BlackBirdMetricsService {

    void reportEvents(AdRequestContext adRequestContext, List<BaseEvent> events) throws RemoteException;
}
