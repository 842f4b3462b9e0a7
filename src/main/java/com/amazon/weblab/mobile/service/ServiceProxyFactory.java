/*
 * Builds the weblab service proxy from the trigger listener, the client's identifier and the
 * configured endpoint.
 */
package com.amazon.weblab.mobile.service;

import com.amazon.weblab.mobile.metrics.IMobileWeblabMetricClient;
import com.amazon.weblab.mobile.settings.IMobileWeblabClientAttributes;
import com.amazon.weblab.mobile.settings.IMobileWeblabRuntimeConfiguration;

/**
 * Makes the proxy of the weblab service for a client.
 */
public final class ServiceProxyFactory {

    private ServiceProxyFactory() {
    }

    public static IServiceProxy createServiceProxy(ITriggerRequestListener listener,
                                                   IMobileWeblabClientAttributes clientAttributes,
                                                   IMobileWeblabRuntimeConfiguration configuration,
                                                   IMobileWeblabMetricClient metricClient) {
        // Each call builds a new proxy; nothing is cached here, so callers keep the instance they
        // need.
        return new ServiceProxy(listener, clientAttributes.getIdentifier(), configuration.getEndpoint());
    }
}
