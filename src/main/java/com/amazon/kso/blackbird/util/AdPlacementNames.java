/*
 * Maps each placement constant to its placement string; @JsonValue on toString makes Jackson write
 * each constant as that string.
 */
package com.amazon.kso.blackbird.util;

import com.fasterxml.jackson.annotation.JsonValue;

public enum AdPlacementNames {
    PRIME_VIDEO_INLINE_AD_PLACEMENT_NAME("Launcher.PepperYV.Default.Inline"),

    LAUNCHER_HOME_FR_PLACEMENT_NAME("Launcher.Home.FR.1"),

    SCREENSAVER_PLACEMENT_NAME("Screensaver"),

    OOBE_PLACEMENT_NAME("sponsored-content-wizard-tv");

    private final String mStringValue;

    private AdPlacementNames(final String v) {
        mStringValue = v;
    }

    @Override
    @JsonValue
    public final String toString() {
        return mStringValue;
    }
}
