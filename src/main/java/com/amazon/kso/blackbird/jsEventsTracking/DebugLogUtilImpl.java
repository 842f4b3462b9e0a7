/*
 * Implements the executor's DebugLogger by forwarding each message at debug level to the app
 * Logger, passing a per-instance name as the first argument.
 */
package com.amazon.kso.blackbird.jsEventsTracking;

import com.amazon.kindle.kso.metrics.common.DebugLogger;
import com.amazon.kso.blackbird.log.Logger;

/**
 * Debug log util.
 */
public class DebugLogUtilImpl implements DebugLogger {
    private static final String DEFAULT_LOG_NAME = "JsExecutorLog";
    private static final Logger log = new Logger("kso." + DebugLogUtilImpl.class.getSimpleName());
    private final String mName;

    public DebugLogUtilImpl() {
        this(DEFAULT_LOG_NAME);
    }

    /**
     * Constructor.
     * @param name - name of the log
     */
    public DebugLogUtilImpl(final String name) {
        mName = name;
    }

    @Override
    public void logDebugMessage(String msg) {
        // All instances share one static Logger, so mName is the only thing that varies between
        // instances.
        log.debug(mName, msg);
    }
}
