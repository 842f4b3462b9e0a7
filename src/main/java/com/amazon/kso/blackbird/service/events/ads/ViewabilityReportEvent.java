/*
 * Reports how an ad was seen: the standard it was measured against, how much of it showed and for
 * how long. Jackson builds it from "ad", "viewabilityType", "percentage" and "duration". The ad
 * goes to BaseEvent and the other three stay here as final fields. Lombok getters expose them
 * under the same names, and equals, hashCode and toString include them.
 */
package com.amazon.kso.blackbird.service.events.ads;

import android.os.Parcelable;
import android.support.annotation.Keep;

import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.amazon.kso.blackbird.service.events.BaseEvent;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * The ad was in view: percentage is the fraction of it shown (0.5 for half), duration the time
 * in view in ms.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Keep
@Getter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class ViewabilityReportEvent extends BaseEvent {
    /**
     * Constructor parameter names. The Lombok getters derive matching names, so the event
     * round-trips through JSON.
     */
    private static final String PROP_VIEWABILITY_TYPE = "viewabilityType";
    private static final String PROP_PERCENTAGE = "percentage";
    private static final String PROP_DURATION = "duration";

    public static final Parcelable.Creator<ViewabilityReportEvent> CREATOR = getCreator(ViewabilityReportEvent.class);

    private final ViewabilityType viewabilityType;
    /**
     * Stored as given; the constructor does no range check, so a value outside 0 to 1 passes
     * through unchanged.
     */
    private final double percentage;
    /**
     * Set once in the constructor like the other fields, so a built event cannot change.
     */
    private final long duration;

    @JsonCreator
    public ViewabilityReportEvent(@JsonProperty("ad") BlackbirdAd ad,
                                  @JsonProperty(PROP_VIEWABILITY_TYPE) ViewabilityType viewabilityType,
                                  @JsonProperty(PROP_PERCENTAGE) double percentage,
                                  @JsonProperty(PROP_DURATION) long duration) {
        super(ad);
        this.viewabilityType = viewabilityType;
        this.percentage = percentage;
        this.duration = duration;
    }
}
