/*
 * Fills the class map with one get-ad handler per ad request context type, each keyed by that
 * single class, so a lookup with just the context object returns the matching handler. Each
 * handler gets the shared cache context, event recorder, queue manager and weblab controller; only
 * the EPG and screensaver handlers also take the account manager.
 */
package com.amazon.kso.blackbird.clientEvents.selectors;

import android.content.Context;

import com.amazon.kso.blackbird.account.AmazonAccountManager;
import com.amazon.kso.blackbird.adActivity.AdEventRecorder;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueManager;
import com.amazon.kso.blackbird.cache.AdCacheContext;
import com.amazon.kso.blackbird.clientEvents.handlers.getAds.AppStoreGetAdHandler;
import com.amazon.kso.blackbird.clientEvents.handlers.getAds.BaseGetAdHandler;
import com.amazon.kso.blackbird.clientEvents.handlers.getAds.EpgGetAdHandler;
import com.amazon.kso.blackbird.clientEvents.handlers.getAds.LauncherGetAdHandler;
import com.amazon.kso.blackbird.clientEvents.handlers.getAds.ScreensaverGetAdHandler;
import com.amazon.kso.blackbird.service.ImpressionEventCache;
import com.amazon.kso.blackbird.service.ads.adContexts.AppStoreAdRequestContext;
import com.amazon.kso.blackbird.service.ads.adContexts.EpgAdRequestContext;
import com.amazon.kso.blackbird.service.ads.adContexts.LauncherAdRequestContext;
import com.amazon.kso.blackbird.service.ads.adContexts.ScreensaverAdRequestContext;
import com.amazon.kso.blackbird.weblab.WeblabController;

/**
 * Get ad request handler selector
 */
public class GetAdHandlerSelector extends ClassHandlerSelector<BaseGetAdHandler> {

    /**
     * All four handlers are built eagerly here, once per selector.
     */
    public GetAdHandlerSelector(AdCacheContext adCacheContext,
                                AdEventRecorder adEventRecorder,
                                AmazonAccountManager accountManager,
                                Context context,
                                ImpressionEventCache impressionEventCache,
                                BlackbirdQueueManager blackbirdQueueManager,
                                WeblabController weblabController) {

        // None of the keys set here is the AdRequestContext, BaseEvent pair, so a lookup with any
        // other class list, such as a context plus an event, falls through to a default that
        // returns null unless one is added later.
        addHandler(new LauncherGetAdHandler(adCacheContext, adEventRecorder,
                        context, blackbirdQueueManager, weblabController),
                LauncherAdRequestContext.class);


        // Unlike the others, the EPG handler gets the application context and the impression event
        // cache.
        addHandler(new EpgGetAdHandler(adCacheContext, adEventRecorder,
                        context.getApplicationContext(), blackbirdQueueManager,
                        weblabController, accountManager, impressionEventCache),
                EpgAdRequestContext.class);

        addHandler(new ScreensaverGetAdHandler(adCacheContext, adEventRecorder,
                        context, blackbirdQueueManager, weblabController,
                        accountManager),
                ScreensaverAdRequestContext.class);

        addHandler(new AppStoreGetAdHandler(adCacheContext, adEventRecorder,
                        context, blackbirdQueueManager,
                        weblabController),
                AppStoreAdRequestContext.class);
    }
}
