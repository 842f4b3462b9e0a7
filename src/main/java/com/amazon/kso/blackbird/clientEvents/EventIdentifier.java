/*
 * Lists client event types, each carrying the event name string that toString returns. It also
 * provides a set grouping the four EPG events and a case-insensitive lookup from an event name
 * back to its constant.
 */
package com.amazon.kso.blackbird.clientEvents;

import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Identifiers of client events, each mapped to its event name.
 */
public enum EventIdentifier {
    AD_IMPRESSION_EVENT("IMPRESSION"),
    AD_CLICK_EVENT("CLICK"),
    AD_GET_AD_EVENT("GETAD"),
    EPG_VIEW_ENTER_EVENT("EPG_VIEW_ENTER"),
    EPG_VIEW_EXIT_EVENT("EPG_VIEW_EXIT"),
    EPG_FOCUS_ENTER_EVENT("EPG_FOCUS_ENTER"),
    EPG_FOCUS_EXIT_EVENT("EPG_FOCUS_EXIT"),
    MINI_DETAILS_HOVER_EVENT("miniDetailsHover"),
    SELECTION_ENTER_EVENT("selectionEnter"),
    SELECTION_EXIT_EVENT("selectionExit"),
    MINIDETAIL_RENDERED_EVENT("minidetailRendered"),
    MINIDETAIL_UNRENDERED_EVENT("minidetailUnrendered"),
    MINI_DETAILS_VIDEO_PREPARING("miniDetailsVideoPreparing"),
    MINI_DETAILS_VIDEO_PREPARED("miniDetailsVideoPrepared"),
    MINI_DETAILS_VIDEO_START("miniDetailsVideoStart"),
    MINI_DETAILS_VIDEO_STOP("miniDetailsVideoStop"),
    MINI_DETAILS_VIDEO_PAUSE("miniDetailsVideoPause"),
    MINI_DETAILS_VIDEO_RESUME("miniDetailsVideoResume"),
    MINI_DETAILS_VIDEO_COMPLETE("miniDetailsVideoComplete"),
    MINI_DETAILS_VIDEO_ERROR_INVALID_URL("miniDetailsVideoErrorInvalidUrl"),
    MINI_DETAILS_VIDEO_ERROR_NETWORK_DISCONNECTED("miniDetailsVideoErrorNetworkDisconnected"),
    MINI_DETAILS_VIDEO_ERROR_RENDERER_ERROR("miniDetailsVideoErrorRendererError"),
    MINI_DETAILS_VIDEO_ERROR_UNEXPECTED("miniDetailsVideoErrorUnexpected");

    /**
     * Groups the EPG view and focus enter and exit events for membership tests.
     */
    public static final Set<EventIdentifier> EPG_EVENTS = Sets.newHashSet(EPG_VIEW_ENTER_EVENT,
            EPG_VIEW_EXIT_EVENT, EPG_FOCUS_ENTER_EVENT, EPG_FOCUS_EXIT_EVENT);
    String eventName;

    private EventIdentifier(String event) {
        this.eventName = event;
    }

    /**
     * Returns the event name, not the constant name, so valueOf(toString()) fails for these
     * constants while fromString succeeds.
     */
    @Override
    public final String toString() {
        return eventName;
    }

    /**
     * Scans every constant and returns the first whose event name matches, ignoring case; for
     * example, "click" gives AD_CLICK_EVENT. No match, including a null argument, returns null.
     */
    public static EventIdentifier fromString(String eventName) {
        for (EventIdentifier event : EventIdentifier.values()) {
            if (event.toString().equalsIgnoreCase(eventName)) {
                return event;
            }
        }

        return null;
    }
}
