/*
 * The kinds of user interaction a UserInteractionReportEvent can report.
 */
package com.amazon.kso.blackbird.service.events.ads;

public enum UserInteractionType {
    CONTENT_CLICK,
    SWITCH_TAB
}
