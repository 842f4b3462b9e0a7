/*
 * Pairs a report event with its ad request context as a Jackson-bindable holder whose JSON uses
 * the keys reportEvent and adRequestContext. Unknown properties are ignored when reading.
 */
package com.amazon.kso.blackbird.jsEventsTracking;

import com.amazon.kso.blackbird.service.ads.adContexts.AdRequestContext;
import com.amazon.kso.blackbird.service.events.BaseEvent;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * POJO class used for serialization/deserialization of client events.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClientEventsWrapper {
    private static final String PROP_REPORT_EVENT = "reportEvent";
    private static final String PROP_AD_REQUEST_CONTEXT = "adRequestContext";
    private BaseEvent reportEvent;
    private AdRequestContext adRequestContext;

    /**
     * Jackson binds through this constructor by property name. The JSON key comes from the
     * annotation, not from the parameter name baseEvent, which differs from the field name.
     */
    public ClientEventsWrapper(
            @JsonProperty(PROP_REPORT_EVENT) BaseEvent baseEvent,
            @JsonProperty(PROP_AD_REQUEST_CONTEXT) AdRequestContext adRequestContext
    ) {
        this.reportEvent = baseEvent;
        this.adRequestContext = adRequestContext;
    }
}
