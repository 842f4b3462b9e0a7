/*
 * Provides the preload entry point: processEvent hands a non-null request context to the
 * subclass's processEventImpl and silently ignores null, while an overload taking account info is
 * left for subclasses.
 */
package com.amazon.kso.blackbird.clientEvents.handlers.preloads;

import com.amazon.kso.blackbird.account.AmazonAccountInfo;
import com.amazon.kso.blackbird.clientEvents.handlers.BaseHandler;
import com.amazon.kso.blackbird.service.ads.adContexts.AdRequestContext;

public abstract class BasePreloadHandler extends BaseHandler {

    protected boolean isValidInput(AdRequestContext adRequestContext) {
        return adRequestContext != null;
    }

    public void processEvent(AdRequestContext adRequestContext) {
        if (isValidInput(adRequestContext)) {
            processEventImpl(adRequestContext);
        }
    }

    public abstract void processEventImpl(AmazonAccountInfo amazonAccountInfo);

    public abstract void processEventImpl(AdRequestContext adRequestContext);

}
