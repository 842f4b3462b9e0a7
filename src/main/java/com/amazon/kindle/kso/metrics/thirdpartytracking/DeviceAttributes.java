package com.amazon.kindle.kso.metrics.thirdpartytracking;

import com.google.common.collect.ImmutableMap;

/**
 * Source of the device data the reporting scripts may read.
 */
public interface DeviceAttributes {
    ImmutableMap<String, Object> getDeviceSpecificData();
}
