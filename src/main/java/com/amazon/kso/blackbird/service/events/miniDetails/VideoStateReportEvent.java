/*
 * Immutable snapshot of an ad video's playback: a lifecycle State plus the current position and
 * total duration. Jackson builds it from the "ad", "state", "currentPosition" and "totalDuration"
 * keys through the annotated constructor. It writes the object back through the getters, whose
 * bean names match those keys. Equality and hashing first defer to BaseEvent, then compare the
 * state null-safely and the two longs exactly.
 */
package com.amazon.kso.blackbird.service.events.miniDetails;

import android.support.annotation.Keep;

import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.amazon.kso.blackbird.service.events.BaseEvent;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

@JsonIgnoreProperties(ignoreUnknown = true)
@Keep
public class VideoStateReportEvent extends BaseEvent {

    private static final String PROP_STATE = "state";
    private static final String PROP_CURRENT_POSITION = "currentPosition";
    private static final String PROP_TOTAL_DURATION = "totalDuration";

    private final State state;
    private final long currentPosition;
    private final long totalDuration;

    /**
     * Missing numeric keys become 0 under Jackson's default settings, and a missing state becomes
     * null, which equals, hashCode and toString all tolerate.
     */
    @JsonCreator
    public VideoStateReportEvent(@JsonProperty("ad") BlackbirdAd blackbirdAd,
                                 @JsonProperty(PROP_STATE) State state,
                                 @JsonProperty(PROP_CURRENT_POSITION) long currentPosition,
                                 @JsonProperty(PROP_TOTAL_DURATION) long totalDuration) {
        super(blackbirdAd);
        this.state = state;
        this.currentPosition = currentPosition;
        this.totalDuration = totalDuration;
    }

    public State getState() {
        return state;
    }

    public long getCurrentPosition() {
        return currentPosition;
    }

    public long getTotalDuration() {
        return totalDuration;
    }

    @Override
    public boolean canEqual(Object other) {
        return other instanceof VideoStateReportEvent;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof VideoStateReportEvent)) {
            return false;
        }
        VideoStateReportEvent other = (VideoStateReportEvent) o;
        // Calling canEqual on the other object keeps a.equals(b) and b.equals(a) in agreement if a
        // subclass restricts canEqual.
        if (!other.canEqual(this)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        State thisState = getState();
        State otherState = other.getState();
        // Null-safe: two null states match, while a null state and a set state do not.
        if (thisState == null ? otherState != null : !thisState.equals(otherState)) {
            return false;
        }
        if (getCurrentPosition() != other.getCurrentPosition()) {
            return false;
        }
        return getTotalDuration() == other.getTotalDuration();
    }

    @Override
    public int hashCode() {
        final int prime = 59;
        int result = 1;
        result = result * prime + super.hashCode();
        State currentState = getState();
        result = result * prime + (currentState == null ? 43 : currentState.hashCode());
        long position = getCurrentPosition();
        // Each long is folded by XORing its upper 32 bits onto the lower ones before the int cast.
        // A position of 4294967297 (2^32 + 1) becomes 0x100000000 and casts to 0.
        result = result * prime + (int) (position ^ (position >>> 32));
        long duration = getTotalDuration();
        result = result * prime + (int) (duration ^ (duration >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "VideoStateReportEvent(super=" + super.toString() + ", state=" + getState() + ", currentPosition="
                + getCurrentPosition() + ", totalDuration=" + getTotalDuration() + ")";
    }

    public enum State {
        PREPARING("preparing"),
        PREPARED("prepared"),
        START("start"),
        STOP("stop"),
        PAUSE("pause"),
        RESUME("resume"),
        COMPLETE("complete"),
        REPLAY("replay");

        private final String value;
        State(String s) {
            value = s;
        }
        @Override
        @JsonValue
        public final String toString() {
            return value;
        }
    }
}
