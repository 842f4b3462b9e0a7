package com.amazon.kso.blackbird.jsEventsTracking;

/**
 * Enum class represents all the event types.
 */
public enum EventType {
    CLICK("CLICK"),
    IMPRESSION("IMPRESSION"),
    DEFAULT("DEFAULT"),
    CEVICHE_CLICK("CEVICHE_CLICK"),
    CEVICHE_IMPRESSION("CEVICHE_IMPRESSION");


    /**
     * Each value's name matches its constant, so getName() returns the same string as name(). For
     * example, CLICK gives "CLICK".
     */
    private final String name;

    EventType(final String name) {
        this.name = name;
    }

    /**
     * Get event type name.
     * @return event name
     */
    public final String getName() {
        return name;
    }
}
