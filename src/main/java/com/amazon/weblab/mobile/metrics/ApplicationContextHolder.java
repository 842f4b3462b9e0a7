/*
 * Keeps one process-wide Context in a volatile static, so a context set on one thread is seen on
 * others; reads give null until it is set.
 */
package com.amazon.weblab.mobile.metrics;

import android.content.Context;

/**
 * The application context the weblab client was made with.
 */
public final class ApplicationContextHolder {

    private static volatile Context sApplicationContext;

    private ApplicationContextHolder() {
    }

    public static Context getApplicationContext() {
        return sApplicationContext;
    }

    public static void setApplicationContext(Context context) {
        sApplicationContext = context;
    }
}
