package com.amazon.kso.blackbird.service;

import android.util.LruCache;

/**
 * The impression URLs of EPG ads already reported, least recently used dropped first. The value
 * is only a marker: a null get means not yet reported.
 */
public class ImpressionEventCache extends LruCache<String, Boolean> {
    private static ImpressionEventCache sInstance;

    private ImpressionEventCache(int capacity) {
        super(capacity);
    }

    /**
     * The capacity of the first call sizes the one instance.
     */
    public static synchronized ImpressionEventCache getInstance(int capacity) {
        if (sInstance == null) {
            sInstance = new ImpressionEventCache(capacity);
        }
        return sInstance;
    }
}
