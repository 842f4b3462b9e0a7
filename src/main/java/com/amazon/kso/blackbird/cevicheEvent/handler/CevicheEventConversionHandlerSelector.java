/*
 * Maps ceviche event type names to the four event handlers, which all share one queue manager and
 * context. A single lazily built instance registers the handlers in its constructor. getHandler
 * returns the handler whose registered name matches an argument's string form.
 */
package com.amazon.kso.blackbird.cevicheEvent.handler;

import android.content.Context;

import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueManager;
import com.amazon.kso.blackbird.clientEvents.selectors.BaseHandlerSelector;

import java.util.HashMap;

public class CevicheEventConversionHandlerSelector extends BaseHandlerSelector<CevicheEventHandler> {
    private final HashMap<String, CevicheEventHandler> mStringMap = new HashMap<String, CevicheEventHandler>();
    private static final String SCREEN_VISIBILITY = "ScreenVisibility";
    private static final String SCREEN_ITEM_CLICK = "ScreenItemClick";
    private static final String AD_CLICK = "AdClick";
    private static final String AD_IMPRESSION = "AdImpression";

    /**
     * Created on the first getInstance call; the queue manager and context passed to any later
     * call are ignored.
     */
    private static CevicheEventConversionHandlerSelector cevicheEventConversionHandlerSelector = null;

    public static CevicheEventConversionHandlerSelector getInstance(BlackbirdQueueManager blackbirdQueueManager,Context context) {
        if (cevicheEventConversionHandlerSelector == null) {
            cevicheEventConversionHandlerSelector =
                    new CevicheEventConversionHandlerSelector(blackbirdQueueManager, context);
        }
        return cevicheEventConversionHandlerSelector;
    }

    private CevicheEventConversionHandlerSelector(BlackbirdQueueManager blackbirdQueueManager, Context context) {
        addHandler(new ScreenVisibilityEventHandler(blackbirdQueueManager, context), SCREEN_VISIBILITY);
        addHandler(new ScreenItemClickEventHandler(blackbirdQueueManager, context), SCREEN_ITEM_CLICK);
        addHandler(new AdClickEventHandler(blackbirdQueueManager, context), AD_CLICK);
        addHandler(new AdImpressionEventHandler(blackbirdQueueManager, context), AD_IMPRESSION);
    }

    /**
     * Registering a second handler under the same event type replaces the first.
     */
    public void addHandler(CevicheEventHandler eventHandler, String eventType) {
        mStringMap.put(eventType, eventHandler);
    }

    @Override
    public CevicheEventHandler getHandler(Object... objects) {
        if (objects == null) {
            return null;
        }
        for (Object obj : objects) {
            if (obj == null) {
                continue;
            }
            String str = obj.toString();
            if (mStringMap.containsKey(str)) {
                return mStringMap.get(str);
            }
        }
        return null;
    }
}
