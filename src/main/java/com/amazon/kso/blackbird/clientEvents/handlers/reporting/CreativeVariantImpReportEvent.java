/*
 * Event type that carries only an ad. Jackson builds it from a JSON property named ad and ignores
 * unknown properties. It is made Parcelable through the CREATOR from getCreator. equals requires
 * the other object to be this type and to accept this object through canEqual, then defers to
 * BaseEvent.
 */
package com.amazon.kso.blackbird.clientEvents.handlers.reporting;

import android.os.Parcelable;
import android.support.annotation.Keep;

import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.amazon.kso.blackbird.service.events.BaseEvent;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@Keep
public class CreativeVariantImpReportEvent extends BaseEvent {
    public static final Parcelable.Creator<CreativeVariantImpReportEvent>
            CREATOR = getCreator(CreativeVariantImpReportEvent.class);

    @JsonCreator
    public CreativeVariantImpReportEvent(@JsonProperty("ad") BlackbirdAd ad) {
        super(ad);
    }

    @Override
    public boolean canEqual(Object other) {
        return other instanceof CreativeVariantImpReportEvent;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof CreativeVariantImpReportEvent)) return false;
        final CreativeVariantImpReportEvent other = (CreativeVariantImpReportEvent) o;
        if (!other.canEqual(this)) return false;
        if (!super.equals(o)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        // The hash is 59 plus BaseEvent's hash, so a super hash of 10 gives 69.
        int result = PRIME + super.hashCode();
        return result;
    }

    public String toString() {
        return "CreativeVariantImpReportEvent(super=" + super.toString() + ")";
    }
}
