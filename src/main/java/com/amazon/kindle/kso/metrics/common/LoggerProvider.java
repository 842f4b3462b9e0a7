/*
 * Lazily creates one shared java.util.logging logger set to CONFIG level.
 */
package com.amazon.kindle.kso.metrics.common;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LoggerProvider {
    private static Logger logger;

    /**
     * Synchronized so that concurrent first calls cannot create and configure the logger twice.
     */
    public static synchronized Logger getLogger() {
        if (logger == null) {
            logger = Logger.getLogger("AmazonDtcpMetrics");
            logger.setLevel(Level.CONFIG);
        }
        return logger;
    }
}
