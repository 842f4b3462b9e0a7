/*
 * Loads third-party ad data from the device: an optional info map and script text, each looked up
 * by a string and a long argument.
 */
package com.amazon.kindle.kso.metrics.thirdpartytracking;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

public interface DeviceFileLoader {
    Optional<ImmutableMap<String, Object>> getThirdPartyAdInfo(String str, long j);

    String getThirdPartyScript(String str, long j, String str2);
}
