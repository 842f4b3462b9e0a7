package com.amazon.kso.blackbird.clientEvents.selectors;

/**
 * Base class for all request handling selectors
 * @param <T> the request handler type
 */
public abstract class BaseHandlerSelector<T> {
    /**
     * Select a handler by a set of arguments
     * @param arguments the arguments
     * @return a handler
     */
    public abstract T getHandler(Object... arguments);
}
