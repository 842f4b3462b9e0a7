/*
 * Immutable event reporting why video playback for an ad failed, as one ErrorType. Jackson builds
 * it from the "ad" and "errorType" keys and skips unknown keys, and the enum travels as its
 * readable string. equals and hashCode combine BaseEvent's results with the error type and treat a
 * null type as a valid value.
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
public class VideoErrorReportEvent extends BaseEvent {

    private static final String PROP_ERROR_TYPE = "errorType";

    private final ErrorType errorType;

    @JsonCreator
    public VideoErrorReportEvent(@JsonProperty("ad") BlackbirdAd blackbirdAd,
                                 @JsonProperty(PROP_ERROR_TYPE) ErrorType errorType) {
        super(blackbirdAd);
        this.errorType = errorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    @Override
    public boolean canEqual(Object other) {
        return other instanceof VideoErrorReportEvent;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof VideoErrorReportEvent)) {
            return false;
        }
        VideoErrorReportEvent other = (VideoErrorReportEvent) o;
        // The check runs from the other side, so a subclass that narrows canEqual cannot be equal
        // to this type.
        if (!other.canEqual(this)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        ErrorType thisErrorType = getErrorType();
        ErrorType otherErrorType = other.getErrorType();
        // Null-safe comparison: two events with null error types are equal, and null never equals
        // a set type.
        if (thisErrorType == null ? otherErrorType != null : !thisErrorType.equals(otherErrorType)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 59;
        int result = 1;
        result = result * prime + super.hashCode();
        ErrorType type = getErrorType();
        // A null type adds the fixed 43, so events with a null type still hash consistently with
        // equals.
        result = result * prime + (type == null ? 43 : type.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "VideoErrorReportEvent(super=" + super.toString() + ", errorType=" + getErrorType() + ")";
    }

    public enum ErrorType {
        INVALID_URL("InvalidUrl"),
        NETWORK_DISCONNECTED("NetworkDisconnected"),
        RENDERER_ERROR("RendererError"),
        UNEXPECTED("Unexpected");

        private final String value;
        ErrorType(String s) {
            value = s;
        }
        @Override
        @JsonValue
        public final String toString() {
            return value;
        }
    }
}
