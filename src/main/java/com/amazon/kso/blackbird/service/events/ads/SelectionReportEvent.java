/*
 * Reports a change in an ad's tab selection. The ad goes to BaseEvent and the flag stays here.
 * Jackson reads and writes the flag under the one name "isSelected", and Lombok counts it in
 * equals, hashCode and toString after BaseEvent's.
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

/**
 * The ad's tab was selected or left.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Keep
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class SelectionReportEvent extends BaseEvent {
    /**
     * Shared by the constructor and the getter, so reading and writing use the same JSON name.
     */
    private static final String PROP_IS_SELECTED = "isSelected";

    public static final Parcelable.Creator<SelectionReportEvent> CREATOR = getCreator(SelectionReportEvent.class);

    /**
     * Final and set only by the constructor, so an event's selection state never changes once it
     * is built.
     */
    private final boolean isSelected;

    @JsonCreator
    public SelectionReportEvent(@JsonProperty("ad") BlackbirdAd ad,
                                @JsonProperty(PROP_IS_SELECTED) boolean isSelected) {
        super(ad);
        this.isSelected = isSelected;
    }

    /**
     * Without this annotation Jackson would name the property "selected" from the is-prefix.
     */
    @JsonProperty(PROP_IS_SELECTED)
    public boolean isSelected() {
        return isSelected;
    }
}
