package com.amazon.kso.blackbird.jsEventsTracking;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Value;

/**
 * The FeatureEvent class holds event-specific data: the ad request context, whether an ad object was present and
 * the ad type.
 */
@Value
public class FeatureEvent {
    private static final String AD_REQUEST_CONTEXT = "adRequestContext";
    private static final String HAS_AD_OBJECT = "hasAdObject";
    private static final String AD_TYPE = "adType";
    private final String adRequestContext;
    private final Boolean hasAdObject;
    private final String adType;

    /**
     * Jackson builds instances through this constructor, matching each parameter to the key in its
     * constant. hasAdObject is a boxed Boolean, so an absent key gives null rather than false.
     */
    @JsonCreator
    public FeatureEvent(@JsonProperty(AD_REQUEST_CONTEXT) String adRequestContext,
                        @JsonProperty(HAS_AD_OBJECT) Boolean hasAdObject,
                        @JsonProperty(AD_TYPE) String adType) {
        super();
        this.adRequestContext = adRequestContext;
        this.hasAdObject = hasAdObject;
        this.adType = adType;
    }
}
