/*
 * Callback that receives debug message text; each implementation decides where it goes.
 */
package com.amazon.kindle.kso.metrics.common;

public interface DebugLogger {
    void logDebugMessage(String msg);
}
