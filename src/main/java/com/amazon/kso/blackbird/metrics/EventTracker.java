/*
 * Defines the contract for trackers that EventProcessor selects by Type. A tracker handles an
 * event for an ad either with a params map from the tracker metadata or, in the PMET fallback,
 * without params.
 */
package com.amazon.kso.blackbird.metrics;

import com.amazon.kso.blackbird.service.ads.BlackbirdAd;

import java.util.Map;

public interface EventTracker {

    public enum Type {
        URL                 ("url"),
        PMET                ("pmet"),
        JAVASCRIPT          ("javascript"),
        UNKNOWN             ("unknown");

        private String type;
        Type(String type) {
            this.type = type;
        }

        public final String toString() {
            return type;
        }

        /**
         * An exact, case-sensitive match against the lowercase strings, so null, "URL" or any
         * unlisted string returns UNKNOWN, never null.
         */
        public static Type getType(String type) {
            for(Type t : Type.values()) {
                if (t.toString().equals(type)) return t;
            }
            return UNKNOWN;
        }
    }

    /*
     * Processes an event for the given ad.
     */
    public void execute(String event, BlackbirdAd ad, Map<String, String> params);

    public void execute(String event, BlackbirdAd ad);

}
