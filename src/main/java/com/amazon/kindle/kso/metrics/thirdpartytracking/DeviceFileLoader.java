package com.amazon.kindle.kso.metrics.thirdpartytracking;

import com.google.common.b.am;
import com.google.common.base.i;

/**
 * Reads third-party tracking data stored on the device, keyed by a string and a long.
 */
public interface DeviceFileLoader {
    i<am<String, Object>> getThirdPartyAdInfo(String str, long j);

    String getThirdPartyScript(String str, long j, String str2);
}
