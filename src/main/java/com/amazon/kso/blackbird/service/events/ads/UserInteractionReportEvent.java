/*
 * Reports a user interaction with an ad: its kind, from UserInteractionType, and free text from
 * the client. Jackson builds it from "ad", "eventMetadata" and "userInteractionType". The ad goes
 * to BaseEvent and the other two stay here as final fields. Lombok's getters, getEventMetadata and
 * getUserInteractionType, yield the same property names when the event is written, and both fields
 * count in equals, hashCode and toString.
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
 * The user clicked content or switched tabs; eventMetadata is the client's text about it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Keep
@Getter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class UserInteractionReportEvent extends BaseEvent {
    /**
     * The constructor uses these two names, and they match the getter-derived names, so written
     * and read JSON agree.
     */
    private static final String PROP_EVENT_METADATA = "eventMetadata";
    private static final String PROP_USER_INTERACTION_TYPE = "userInteractionType";

    public static final Parcelable.Creator<UserInteractionReportEvent> CREATOR = getCreator(UserInteractionReportEvent.class);

    private final String eventMetadata;
    /**
     * Read from JSON by constant name. The constructor does no check, so a null passed in stays
     * null.
     */
    private final UserInteractionType userInteractionType;

    @JsonCreator
    public UserInteractionReportEvent(@JsonProperty("ad") BlackbirdAd ad,
                                      @JsonProperty(PROP_EVENT_METADATA) String eventMetadata,
                                      @JsonProperty(PROP_USER_INTERACTION_TYPE) UserInteractionType userInteractionType) {
        super(ad);
        this.eventMetadata = eventMetadata;
        this.userInteractionType = userInteractionType;
    }
}
