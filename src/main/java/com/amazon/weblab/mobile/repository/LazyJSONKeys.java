/*
 * Field names of one weblab's assignment object in a saved JSON repository, kept together as
 * constants; the private constructor keeps the class from being instantiated.
 */
package com.amazon.weblab.mobile.repository;

/**
 * Key names of one assignment's object in a saved JSON repository.
 */
public final class LazyJSONKeys {
    public static final String CAN_TRIGGER = "canTrigger";
    public static final String DATE_MODIFIED = "dateModified";
    public static final String IS_LOCKED = "isLocked";
    public static final String KEEP_IN_CACHE = "keepInCacheDateInMillis";
    public static final String SUGGESTED_EXPIRATION = "suggestedExpiration";
    public static final String TREATMENT = "treatment";
    public static final String VERSION = "version";

    private LazyJSONKeys() {
    }
}
