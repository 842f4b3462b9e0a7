/*
 * Reads and writes single shared-preferences values addressed by SharedPrefKey, and each call
 * opens the key's file in private mode. Getters catch any exception, log a warning and return a
 * fixed default, so callers cannot tell a missing key, a failed read and a stored default apart.
 * Setters have no such guard and save asynchronously with apply.
 */
package com.amazon.kso.blackbird.util;

import android.content.Context;

import com.amazon.kso.blackbird.log.Logger;

public class SharedPreferencesUtils {
    private final static Logger log = new Logger("kso.SharedPreferencesUtils");

    /**
     * Returned for a missing key or a failed read; for example, a key never written gives "", 0 or
     * false from the matching getter.
     */
    private static final String mDefaultStringValue = "";
    private static final Long mDefaultLongValue = 0L;

    private static final Boolean mDefaultBooleanValue = false;

    public static boolean getBooleanSharedPrefValue(Context context, SharedPrefKey key) {
        String tag = "getBooleanSharedPrefValue";
        try {
            return context.getSharedPreferences(key.getFileName(), Context.MODE_PRIVATE).getBoolean(key.getKeyInFile(), mDefaultBooleanValue);
        } catch (Exception e) {
            log.warn(tag, "Failed to get string value. Error: " + e.getMessage(), e);
        }
        return mDefaultBooleanValue;
    }

    public static long getLongSharedPrefValue(Context context, SharedPrefKey key) {
        String tag = "getLongSharedPrefValue";

        try {
            return context.getSharedPreferences(key.getFileName(), Context.MODE_PRIVATE).getLong(key.getKeyInFile(), mDefaultLongValue);
        } catch (Exception e) {
            log.warn(tag,"Failed to get the last long shared preference value. Error: " + e.getMessage(), e);
        }

        return mDefaultLongValue;

    }

    public static String getStringSharedPrefValue(Context context, SharedPrefKey key) {
        String tag = "getStringSharedPrefValue";
        try {
            return context.getSharedPreferences(key.getFileName(), Context.MODE_PRIVATE).getString(key.getKeyInFile(), mDefaultStringValue);
        } catch (Exception e) {
            log.warn(tag, "Failed to get string value. Error: " + e.getMessage(), e);
        }
        return mDefaultStringValue;
    }

    public static void putBooleanSharedPrefValue(Context context, SharedPrefKey key, Boolean value) {

        // apply updates the in-memory copy at once and writes to disk later, so a read right after
        // sees the value, but a crash before the write can lose it. A null value fails on unboxing
        // with NullPointerException.
        context.getSharedPreferences(key.getFileName(), Context.MODE_PRIVATE).edit().putBoolean(key.getKeyInFile(), value).apply();
    }

    public static void putLongSharedPrefValue(Context context, SharedPrefKey key, Long value) {

        context.getSharedPreferences(key.getFileName(), Context.MODE_PRIVATE).edit().putLong(key.getKeyInFile(), value).apply();
    }

    public static void putStringSharedPrefValue(Context context, SharedPrefKey key, String value) {

        context.getSharedPreferences(key.getFileName(), Context.MODE_PRIVATE).edit().putString(key.getKeyInFile(), value).apply();
    }

    public static void removeSharePrefValue(Context context, SharedPrefKey key) {
        // Removing an absent key changes nothing; afterwards the getters return their defaults.
        context.getSharedPreferences(key.getFileName(), Context.MODE_PRIVATE).edit().remove(key.getKeyInFile()).apply();
    }



}
