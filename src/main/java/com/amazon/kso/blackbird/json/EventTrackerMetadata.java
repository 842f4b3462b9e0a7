package com.amazon.kso.blackbird.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import lombok.Value;

/**
 * Event tracker entry made of a tracker type and its string parameters.
 */
@Value
@JsonIgnoreProperties(ignoreUnknown = true)
public class EventTrackerMetadata {
    private static final String PROP_TYPE = "type";
    private static final String PROP_PARAMS = "params";

    String type;
    Map<String, String> params;

    /**
     * This method is called from Jackson.
     */
    @JsonCreator
    public EventTrackerMetadata(
            @JsonProperty(PROP_TYPE) final String type,
            @JsonProperty(PROP_PARAMS) final Map<String, String> params
    ) {
        this.type = type;
        this.params = params;
    }
}
