/*
 * Carries a click on one BlackbirdAd as an event with no data beyond the ad. Jackson builds it
 * through the constructor from the JSON property "ad" and skips unknown properties, and equals,
 * hashCode and toString all defer to BaseEvent.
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
import lombok.ToString;

@JsonIgnoreProperties(ignoreUnknown = true)
@Keep
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class ClickReportEvent extends BaseEvent {

    public static final Parcelable.Creator<ClickReportEvent> CREATOR = getCreator(ClickReportEvent.class);

    @JsonCreator
    public ClickReportEvent(@JsonProperty("ad") final BlackbirdAd ad) {
        super(ad);
    }
}
