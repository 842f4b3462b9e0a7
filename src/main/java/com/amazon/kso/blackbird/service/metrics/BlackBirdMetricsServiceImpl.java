/*
 * Implements event reporting by passing the context and event list unchanged to the
 * IBlackbirdService given at construction. No filtering or batching happens here, and any
 * RemoteException from that call reaches the caller.
 */
package com.amazon.kso.blackbird.service.metrics;

import android.os.RemoteException;

import com.amazon.kso.blackbird.service.IBlackbirdService;
import com.amazon.kso.blackbird.service.ads.adContexts.AdRequestContext;
import com.amazon.kso.blackbird.service.events.BaseEvent;

import java.util.List;

public class BlackBirdMetricsServiceImpl implements BlackBirdMetricsService {

    private IBlackbirdService iBlackbirdService;

    public BlackBirdMetricsServiceImpl(IBlackbirdService iBlackbirdService) {
        this.iBlackbirdService = iBlackbirdService;
    }

    @Override
    public void reportEvents(AdRequestContext adRequestContext, List<BaseEvent> events) throws RemoteException {
        this.iBlackbirdService.reportEvents(adRequestContext, events);
    }
}
