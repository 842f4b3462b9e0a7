/*
 * Rx error callback that logs each throwable at SEVERE level, with the fixed name as the message.
 */
package com.amazon.kindle.kso.metrics.rx;

import rx.functions.Action1;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogErrorAction implements Action1 {
    private final Logger logger;
    private final String name;

    public LogErrorAction(Logger logger, String name) {
        this.logger = logger;
        this.name = name;
    }

    @Override
    public final void call(Object error) {
        // An argument that is not a Throwable throws ClassCastException here.
        Throwable th = (Throwable) error;
        logger.log(Level.SEVERE, name, th);
    }
}
