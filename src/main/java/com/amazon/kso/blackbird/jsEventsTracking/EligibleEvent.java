package com.amazon.kso.blackbird.jsEventsTracking;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Value;

/**
 * Model class representing an eligible event.
 */
@Value
public class EligibleEvent {
  private static final String EVENT_NAME = "eventName";
  private static final String AD_REQUEST_CONTEXT = "adRequestContext";
  private static final String HAS_AD_OBJECT = "hasAdObject";
  private static final String TYPE = "type";

  String eventName;
  String adRequestContext;
  /**
   * Boxed so that a missing "hasAdObject" reads as null, which is distinct from false.
   */
  Boolean hasAdObject;
  String type;

  /**
   * Constructor.
   * @param name - eventName name in JsonProperty.
   * @param adRequestContext - adRequestContext name in JsonProperty.
   * @param hasAdObject - hasAdObject name in JsonProperty.
   * @param type - type in JsonProperty.
   */
  @JsonCreator
  public EligibleEvent(
          @JsonProperty(EVENT_NAME) String name,
          @JsonProperty(AD_REQUEST_CONTEXT) String adRequestContext,
          @JsonProperty(HAS_AD_OBJECT) Boolean hasAdObject,
          @JsonProperty(TYPE) String type) {

    // The name parameter binds the "eventName" property. All fields are final through @Value, so
    // instances cannot change after construction.
    this.eventName = name;
    this.adRequestContext = adRequestContext;
    this.hasAdObject = hasAdObject;
    this.type = type;
  }
}
