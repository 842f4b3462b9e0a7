package com.amazon.weblab.mobile;

import android.content.Context;

import com.amazon.weblab.mobile.settings.IMobileWeblabClientAttributes;
import com.amazon.weblab.mobile.settings.IMobileWeblabRuntimeConfiguration;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Makes the weblab clients and remembers them by application identifier.
 */
public final class MobileWeblabClientFactory {

    private static final Map<String, WeakReference<IMobileWeblabClient>> sClients =
            new ConcurrentHashMap<String, WeakReference<IMobileWeblabClient>>();

    private MobileWeblabClientFactory() {
    }

    /**
     * The clients made so far, by application identifier. Clients that were garbage collected are
     * dropped first, so every entry returned still refers to a client.
     */
    public static Map<String, WeakReference<IMobileWeblabClient>> getClients() {
        for (Iterator<WeakReference<IMobileWeblabClient>> it = sClients.values().iterator(); it.hasNext(); ) {
            if (it.next().get() == null) {
                it.remove();
            }
        }
        return Collections.unmodifiableMap(sClients);
    }

    /**
     * Makes a client and registers it under the identifier of its attributes, replacing any
     * earlier one.
     */
    public static IMobileWeblabClient createMobileWeblabClient(IMobileWeblabClientAttributes clientAttributes,
                                                               IMobileWeblabRuntimeConfiguration configuration,
                                                               String sessionId, String marketplaceId,
                                                               String directedId, Context context) {
        IMobileWeblabClient client = new WeblabClientBase(clientAttributes, configuration, sessionId, marketplaceId,
                directedId, context);
        sClients.put(clientAttributes.getIdentifier(), new WeakReference<IMobileWeblabClient>(client));
        return client;
    }
}
