/*
 * Static helper that trims a dotted class name down to the part after its last dot.
 */
package com.amazon.kso.blackbird.service.utils;

import android.support.annotation.Keep;

import com.amazon.kso.log.Logger;

@Keep
public class Utils {

    public static final int MAX_TAG_LENGTH = 23;

    private static final Logger logger = new Logger(Utils.class);

    /**
     * Input with no dot comes back unchanged, "com.example.Foo" becomes "Foo", a trailing dot
     * yields an empty string, and null throws NullPointerException.
     */
    public static String getSimpleNameFromClassName(String className) {
        String tag = className;
        String simpleName = tag;
        int lastDot = tag.lastIndexOf('.');
        if (lastDot != -1 && lastDot <= tag.length() - 1) {
            simpleName = tag.substring(lastDot + 1);
        }
        return simpleName;
    }

}
