package com.amazon.kso.blackbird.util;

/**
 * FireOS versions together with their Android SDK levels.
 */
public enum FireOS {
    FIVE("5", 22),
    SIX("6", 25),
    SEVEN("7", 28),
    EIGHT("8", 30),
    /** This is a catch all case for any version without a match. **/
    UNKNOWN("unknown", -1);

    private final int sdkInt;
    private final String version;

    FireOS(final String version, final int sdkInt) {
        this.version = version;
        this.sdkInt = sdkInt;
    }

    public final String getVersion() {
        return version;
    }

    public final int getSdkInt() {
        return sdkInt;
    }
}
