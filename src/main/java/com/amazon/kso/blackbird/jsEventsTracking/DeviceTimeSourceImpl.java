package com.amazon.kso.blackbird.jsEventsTracking;

import com.amazon.kindle.kso.metrics.common.TimeSource;

/**
 * The device time source util class.
 */
public class DeviceTimeSourceImpl implements TimeSource {
    @Override
    public long getTime() {
        // Monotonic nanoseconds from an arbitrary origin. Good only for measuring intervals, never
        // as wall-clock time.
        return System.nanoTime();
    }
}
