/*
 * Holds one final session string, bound to the JSON key "sessionId" and set only through the
 * @JsonCreator constructor; Lombok generates its getter and an equality check that includes it.
 */
package com.amazon.kso.blackbird.service.ads.adContexts;

import android.os.Parcelable;
import android.support.annotation.Keep;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Context of the screensaver, with the session the request belongs to.
 */
@Keep
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ScreensaverAdRequestContext extends AdRequestContext {
    private static final String PROP_SESSION_ID = "sessionId";

    public static final Parcelable.Creator<ScreensaverAdRequestContext> CREATOR = getCreator(ScreensaverAdRequestContext.class);

    private final String sessionId;

    /**
     * With no other constructor, Jackson must use this one, so a missing "sessionId" key gives a
     * null session.
     */
    @JsonCreator
    public ScreensaverAdRequestContext(@JsonProperty(PROP_SESSION_ID) String sessionId) {
        this.sessionId = sessionId;
    }
}
