/*
 * Gives each refresh-trigger constant a label that toString returns instead of the constant name.
 */
package com.amazon.kso.blackbird.util;

public enum AdRefreshTrigger {
    SLEEP("Sleep"),
    SCREEN_SAVER("ScreenSaver"),
    CONTENT_CLICK("ContentClick"),
    TAB_SWTICH("TabSwitch"),
    UNKNOWN("Unknown");
    private String name;

    AdRefreshTrigger(String name) {
        this.name = name;
    }

    @Override
    public final String toString() {
        return name;
    }
}
