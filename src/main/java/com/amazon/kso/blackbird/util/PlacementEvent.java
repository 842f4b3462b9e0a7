/*
 * Pairs a placement name with an event string; Lombok generates getters, equality and hash on both
 * fields, and toString.
 */
package com.amazon.kso.blackbird.util;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
public class PlacementEvent {
    private String placementName;
    private String event;

    public PlacementEvent(String placementName, String event) {
        this.placementName = placementName;
        this.event = event;
    }
}
