/*
 * Event that carries only an ad. Jackson creates it from the JSON field "ad" and ignores unknown
 * fields, and it is rebuilt from an Android Parcel through the CREATOR taken from the base class
 * helper.
 */
package com.amazon.kso.blackbird.clientEvents.handlers.reporting;

import android.os.Parcelable;
import android.support.annotation.Keep;

import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.amazon.kso.blackbird.service.events.BaseEvent;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@JsonIgnoreProperties(ignoreUnknown = true)
@Keep
@Data
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class MeasurablePixelReportEvent extends BaseEvent {

    @JsonCreator
    public MeasurablePixelReportEvent(@JsonProperty("ad") final BlackbirdAd ad) {
        super(ad);
    }

    /**
     * Android looks up a public static field with exactly the name CREATOR to unparcel Parcelable
     * objects, so this field must keep its name.
     */
    public static final Parcelable.Creator<MeasurablePixelReportEvent> CREATOR = BaseEvent.getCreator(MeasurablePixelReportEvent.class);
}
