/*
 * Hands out one shared Gson instance, which the nested holder class creates on first use.
 */
package com.amazon.kso.blackbird.util;

import com.google.gson.Gson;

public class GsonUtil {

    private GsonUtil() {}

    public static Gson getInstance() {
        return LazyHolder.INSTANCE;
    }

    static class LazyHolder {
        final static Gson INSTANCE = new Gson();

        private LazyHolder() {}
    }
}
