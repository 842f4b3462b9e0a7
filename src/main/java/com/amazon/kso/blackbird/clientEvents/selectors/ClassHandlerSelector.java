/*
 * Picks a handler by the exact runtime classes of the call's non-null arguments, in order;
 * addHandler stores a class list as the key and getHandler rebuilds one to look it up, falling
 * back to the AdRequestContext, BaseEvent entry.
 */
package com.amazon.kso.blackbird.clientEvents.selectors;

import com.amazon.kso.blackbird.service.ads.adContexts.AdRequestContext;
import com.amazon.kso.blackbird.service.events.BaseEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Class that can be used for dispatching requests of different
 * types to different handlers.
 * @param <T> the handler type
 */
public class ClassHandlerSelector<T> extends BaseHandlerSelector<T> {

    /**
     * List keys compare by contents and order, so an ArrayList built for lookup equals an
     * Arrays.asList key.
     */
    private final HashMap<List<Class>, T> mClassMap = new HashMap<>();

    private T getDefaultHandler() {
        return mClassMap.get(new ArrayList<>(Arrays.asList(
                AdRequestContext.class,
                BaseEvent.class
        )));
    }

    public void addHandler(T handler, Class... classes) {
        mClassMap.put(Arrays.asList(classes), handler);
    }

    @Override
    public T getHandler(Object... arguments) {
        if (arguments == null) {
            return null;
        }

        List<Class> keyList = new ArrayList<>(arguments.length);
        for (Object o : arguments) {
            // Nulls are skipped, so (ctx, null) matches a one-class key.
            if (o != null) {
                keyList.add(o.getClass());
            }
        }

        if (mClassMap.containsKey(keyList)) {
            return mClassMap.get(keyList);
        }
        else {
            return getDefaultHandler();
        }
    }
}
