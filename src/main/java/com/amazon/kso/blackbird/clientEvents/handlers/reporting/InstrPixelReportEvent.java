/*
 * Event that pairs an ad with the URL read from the JSON field "instrPixelUrl"; Jackson builds it
 * through the annotated constructor and skips unknown fields, and Lombok adds a getter plus
 * equals, hashCode and toString that also cover the base event's state.
 */
package com.amazon.kso.blackbird.clientEvents.handlers.reporting;

import android.support.annotation.Keep;

import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.amazon.kso.blackbird.service.events.BaseEvent;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@JsonIgnoreProperties(ignoreUnknown = true)
@Keep
@Getter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class InstrPixelReportEvent extends BaseEvent {
    /**
     * Set only by the constructor; it is null when the JSON has no "instrPixelUrl" field.
     */
    private final String InstrPixelUrl;

    @JsonCreator
    public InstrPixelReportEvent(@JsonProperty("instrPixelUrl") final String InstrPixelUrl, @JsonProperty("ad") final BlackbirdAd ad) {
        super(ad);
        this.InstrPixelUrl = InstrPixelUrl;
    }
}
