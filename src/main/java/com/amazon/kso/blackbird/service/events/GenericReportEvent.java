/*
 * Adds one final name string to BaseEvent. Both the name and the ad come in through the
 * @JsonCreator constructor, while the remaining BaseEvent fields are filled through its setters.
 */
package com.amazon.kso.blackbird.service.events;

import android.os.Parcelable;
import android.support.annotation.Keep;

import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * An event known only by its name, which the handlers report as is.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Keep
@Getter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class GenericReportEvent extends BaseEvent {
    private static final String PROP_EVENT_NAME = "eventName";

    public static final Parcelable.Creator<GenericReportEvent> CREATOR = getCreator(GenericReportEvent.class);

    private final String eventName;

    /**
     * The "ad" key is passed on to BaseEvent, whose constructor also stamps the current time; a
     * null ad is allowed.
     */
    @JsonCreator
    public GenericReportEvent(@JsonProperty("ad") BlackbirdAd ad,
                              @JsonProperty(PROP_EVENT_NAME) String eventName) {
        super(ad);
        // A missing "eventName" key leaves the name null, because ignoreUnknown affects only extra
        // keys, not absent ones.
        this.eventName = eventName;
    }
}
