/*
 * Carries the payload for one third-party report as an immutable Jackson-mapped object: report
 * event, ad request context, ad, provider, event type and first-party outcome, with the event UUID
 * held by BaseEventsJsonWrapper. Lombok generates getters plus equals, hashCode and toString that
 * include the base fields. Unknown JSON properties are ignored when reading. The annotated
 * constructor lets Jackson rebuild an instance from JSON using these property names.
 */
package com.amazon.kso.blackbird.jsEventsTracking;

import com.amazon.kso.blackbird.json.ThirdPartyProvider;
import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.amazon.kso.blackbird.service.ads.adContexts.AdRequestContext;
import com.amazon.kso.blackbird.service.events.BaseEvent;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public final class ThirdPartyEventsJsonWrapper extends BaseEventsJsonWrapper {

    /**
     * These constants keep each JSON property name in one place for the constructor annotations;
     * the UUID name "eventUUID" is written as a literal instead.
     */
    private static final String PROP_THIRD_PARTY_PROVIDER = "thirdPartyProvider";
    private static final String PROP_BLACKBIRD_AD = "blackbirdAd";
    private static final String PROP_EVENT_TYPE = "eventType";
    private static final String PROP_FIRST_PARTY_SUCCESS = "firstPartySuccess";
    private static final String PROP_AD_REQUEST_CONTEXT = "adRequestContext";
    private static final String PROP_REPORT_EVENT = "reportEvent";

    private final BlackbirdAd blackbirdAd;
    private final ThirdPartyProvider thirdPartyProvider;
    private final EventType eventType;
    private final boolean firstPartySuccess;
    private final AdRequestContext adRequestContext;
    private final BaseEvent reportEvent;

    /**
     * Jackson binds each argument by its property name. firstPartySuccess is a primitive, so JSON
     * without that property yields false rather than null.
     */
    public ThirdPartyEventsJsonWrapper(@JsonProperty("eventUUID") String eventUuid,
                                       @JsonProperty(PROP_REPORT_EVENT) BaseEvent reportEvent,
                                       @JsonProperty(PROP_AD_REQUEST_CONTEXT) AdRequestContext adRequestContext,
                                       @JsonProperty(PROP_BLACKBIRD_AD) BlackbirdAd blackbirdAd,
                                       @JsonProperty(PROP_THIRD_PARTY_PROVIDER) ThirdPartyProvider thirdPartyProvider,
                                       @JsonProperty(PROP_EVENT_TYPE) EventType eventType,
                                       @JsonProperty(PROP_FIRST_PARTY_SUCCESS) boolean firstPartySuccess) {

        super(eventUuid);
        this.blackbirdAd = blackbirdAd;
        this.thirdPartyProvider = thirdPartyProvider;
        this.eventType = eventType;
        this.firstPartySuccess = firstPartySuccess;
        this.adRequestContext = adRequestContext;
        this.reportEvent = reportEvent;
    }

}
