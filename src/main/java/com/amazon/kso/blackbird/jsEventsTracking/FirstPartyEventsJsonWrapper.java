/*
 * Jackson model for a first-party events payload. The eventUUID property goes to the base class,
 * and the clientEventsWrapper array becomes a list of ClientEventsWrapper; unknown JSON fields are
 * ignored. EventsDataSourceImpl stores any parsed wrapper of this type in its first-party map,
 * keyed by that UUID.
 */
package com.amazon.kso.blackbird.jsEventsTracking;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A wrapper for first party events Json
 *
 * "clientEventsWrapper" : [...]
 *
 */
@EqualsAndHashCode(callSuper=true)
@ToString(callSuper=true)
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class FirstPartyEventsJsonWrapper extends BaseEventsJsonWrapper {

    private static final String PROP_CLIENT_EVENTS = "clientEventsWrapper";

    /**
     * pfm and region are not constructor parameters, so they are filled only through the Lombok
     * setters.
     */
    private String pfm;
    private String region;
    private List<ClientEventsWrapper> clientEventsWrapper;

    public FirstPartyEventsJsonWrapper(@JsonProperty("eventUUID") String eventUUID,
                                       @JsonProperty(PROP_CLIENT_EVENTS)List<ClientEventsWrapper> clientEventsWrapper) {
        super(eventUUID);
        this.clientEventsWrapper = clientEventsWrapper;
    }

}
