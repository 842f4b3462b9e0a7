/*
 * Screen power states, whose lowercase toString values are what stored screen-state strings are
 * compared against.
 */
package com.amazon.kso.blackbird.util;

public enum ScreenState {
    ON("on"),
    OFF("off"),
    UNKNOWN("unknown");

    private String state;
    private ScreenState(String state) {
        this.state  = state;
    }

    public final String toString() {
        return this.state;
    }


}
