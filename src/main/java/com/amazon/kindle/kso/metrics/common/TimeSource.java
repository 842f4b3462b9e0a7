/*
 * Supplies the current time as a long, so callers can substitute a clock.
 */
package com.amazon.kindle.kso.metrics.common;

public interface TimeSource {
    long getTime();
}
