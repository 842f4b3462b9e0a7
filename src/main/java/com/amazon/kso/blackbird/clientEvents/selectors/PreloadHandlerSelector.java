/*
 * Maps four key classes to preload handlers, each a separate PreloadHandler built from the same
 * five arguments, so callers look up by the single context or account object they hold.
 */
package com.amazon.kso.blackbird.clientEvents.selectors;

import android.content.Context;

import com.amazon.kso.blackbird.account.AmazonAccountInfo;
import com.amazon.kso.blackbird.adActivity.AdEventRecorder;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueManager;
import com.amazon.kso.blackbird.cache.AdCacheContext;
import com.amazon.kso.blackbird.clientEvents.handlers.preloads.BasePreloadHandler;
import com.amazon.kso.blackbird.clientEvents.handlers.preloads.PreloadHandler;
import com.amazon.kso.blackbird.service.ads.adContexts.AppStoreAdRequestContext;
import com.amazon.kso.blackbird.service.ads.adContexts.EpgAdRequestContext;
import com.amazon.kso.blackbird.service.ads.adContexts.LauncherAdRequestContext;
import com.amazon.kso.blackbird.weblab.WeblabController;

/**
 * Preload request handler selector
 */
public class PreloadHandlerSelector extends ClassHandlerSelector<BasePreloadHandler> {
    public PreloadHandlerSelector(BlackbirdQueueManager manager, Context context,
                                    AdCacheContext adCacheContext, WeblabController weblabController,
                                    AdEventRecorder eventRecorder) {

        addHandler(new PreloadHandler(manager, context, adCacheContext, weblabController, eventRecorder),
                LauncherAdRequestContext.class);

        addHandler(new PreloadHandler(manager, context, adCacheContext, weblabController, eventRecorder),
                EpgAdRequestContext.class);

        // This key is an account info object rather than a request context, so a lookup with only
        // account info also gets a preload handler.
        addHandler(new PreloadHandler(manager, context, adCacheContext, weblabController, eventRecorder),
                AmazonAccountInfo.class);

        // No screensaver context is registered, and neither is the default pair, so such a lookup
        // returns null unless a handler is added.
        addHandler(new PreloadHandler(manager, context, adCacheContext, weblabController, eventRecorder),
                AppStoreAdRequestContext.class);
    }
}
