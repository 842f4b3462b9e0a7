package com.amazon.kso.blackbird.util;

import com.google.b.e;

public class GsonUtil {

    private GsonUtil() {}

    /**
     * INSTANCE is built when LazyHolder is first loaded. Class initialization makes that happen
     * once, even across threads.
     */
    public static e getInstance() {
        return LazyHolder.INSTANCE;
    }

    static class LazyHolder {
        final static e INSTANCE = new e();

        private LazyHolder() {}
    }
}
