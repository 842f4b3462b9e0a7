/*
 * Immutable event carrying dwell data for an ad: whether dwelling is starting and how long it
 * lasted. Jackson builds it through the annotated constructor, which hands the "ad" object to
 * BaseEvent, and writes it back through the getters. equals, hashCode and toString fold in
 * BaseEvent's own results before adding the two local fields.
 */
package com.amazon.kso.blackbird.service.events.miniDetails;

import android.support.annotation.Keep;

import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.amazon.kso.blackbird.service.events.BaseEvent;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@Keep
public class MiniDetailReportEvent extends BaseEvent {

    private static final String PROP_IS_DWELL_STARTING = "isDwellStarting";
    private static final String PROP_DWELL_DURATION = "dwellDuration";

    private final boolean isDwellStarting;
    private final long dwellDuration;

    /**
     * If either primitive key is absent, Jackson's default settings supply false or 0 rather than
     * failing.
     */
    @JsonCreator
    public MiniDetailReportEvent(@JsonProperty("ad") BlackbirdAd blackbirdAd,
                                 @JsonProperty(PROP_IS_DWELL_STARTING) boolean isDwellStarting,
                                 @JsonProperty(PROP_DWELL_DURATION) long dwellDuration) {
        super(blackbirdAd);
        this.isDwellStarting = isDwellStarting;
        this.dwellDuration = dwellDuration;
    }

    /**
     * Without this annotation Jackson would name an is-prefixed boolean getter "dwellStarting",
     * which would not match the constructor's "isDwellStarting" key.
     */
    @JsonProperty(PROP_IS_DWELL_STARTING)
    public boolean isDwellStarting() {
        return isDwellStarting;
    }

    public long getDwellDuration() {
        return dwellDuration;
    }

    @Override
    public boolean canEqual(Object other) {
        return other instanceof MiniDetailReportEvent;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof MiniDetailReportEvent)) {
            return false;
        }
        MiniDetailReportEvent other = (MiniDetailReportEvent) o;
        // Asking the other object's canEqual keeps equality symmetric when a subclass overrides
        // canEqual to reject this type.
        if (!other.canEqual(this)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        if (isDwellStarting() != other.isDwellStarting()) {
            return false;
        }
        return getDwellDuration() == other.getDwellDuration();
    }

    @Override
    public int hashCode() {
        final int prime = 59;
        int result = 1;
        result = result * prime + super.hashCode();
        // A boolean adds 79 or 97, and the long folds its high 32 bits onto the low ones, so a
        // duration of 5000 adds exactly 5000.
        result = result * prime + (isDwellStarting() ? 79 : 97);
        long duration = getDwellDuration();
        result = result * prime + (int) (duration ^ (duration >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "MiniDetailReportEvent(super=" + super.toString() + ", isDwellStarting=" + isDwellStarting()
                + ", dwellDuration=" + getDwellDuration() + ")";
    }
}
