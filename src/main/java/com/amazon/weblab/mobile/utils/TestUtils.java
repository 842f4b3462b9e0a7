package com.amazon.weblab.mobile.utils;

import android.util.Log;

/**
 * Debug lines for automated test runs, written when the log tag MWAC_AUTOMATION is set to DEBUG
 * (adb shell setprop log.tag.MWAC_AUTOMATION DEBUG).
 */
public final class TestUtils {

    private static final String TAG = "MWAC_AUTOMATION";

    private TestUtils() {
    }

    public static boolean isUnderTest() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void logDebugForAutomation(String message) {
        Log.d(TAG, message);
    }
}
