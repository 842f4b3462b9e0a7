/*
 * Three screen saver states whose toString returns lowercase forms: "on", "off", "unknown".
 */
package com.amazon.kso.blackbird.util;

public enum ScreenSaverState {
    ON("on"), OFF("off"), UNKNOWN("unknown");

    private String state;

    ScreenSaverState(String state) {
        this.state = state;
    }

    @Override
    public final String toString() {
        return this.state;
    }

}
