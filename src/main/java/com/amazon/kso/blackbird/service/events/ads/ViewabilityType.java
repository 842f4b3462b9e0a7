package com.amazon.kso.blackbird.service.events.ads;

/**
 * The viewability standard an event was measured against. The name is the wire value and the
 * suffix of the queue's event names, such as impression_GROUPM.
 */
public enum ViewabilityType {
    GROUPM,
    MRC
}
