package com.amazon.kso.blackbird.service.events;

import android.os.Parcelable;
import android.support.annotation.Keep;

import com.amazon.kso.blackbird.service.BlackbirdCommonBase;
import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * An event a client reports, about its ad (null when the ad travels in reportMetadata). The JSON
 * names the concrete class, so an event stored in the queue database reads back as the same
 * subclass. Subclasses take "ad" in their @JsonCreator; the other fields are set through setters.
 */
@Keep
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public abstract class BaseEvent extends BlackbirdCommonBase {

    /**
     * Reads any subclass, as the JSON names it.
     */
    public static final Parcelable.Creator<BaseEvent> CREATOR = getCreator(BaseEvent.class);

    private final BlackbirdAd ad;
    private String reportMetadata;
    private String additionalInfo;
    private Boolean isScreenMagnifierEnabled;
    /**
     * When the event was made, in ms since the epoch; a copy read from JSON keeps the original.
     */
    private long creationTimestamp;
    private ScreenState screenState;

    public BaseEvent(BlackbirdAd ad) {
        this.ad = ad;
        this.creationTimestamp = System.currentTimeMillis();
    }

    public enum ScreenState {
        SCREEN_ON,
        SCREEN_OFF
    }
}
