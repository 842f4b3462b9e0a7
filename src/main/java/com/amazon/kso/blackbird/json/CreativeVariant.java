/*
 * Describes one creative variant read from JSON: its name, a start time and an image URL. All
 * three are taken as plain strings through the annotated constructor, and unknown keys are
 * ignored.
 */
package com.amazon.kso.blackbird.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Model containing properties for each creativeVariant object contained in the array of variants.
 */

@JsonIgnoreProperties(ignoreUnknown = true)
public class CreativeVariant {

  private static final String PROP_CREATIVE_VARIANT_NAME = "creativeVariantName";
  private static final String PROP_START_TIME = "startTime";
  private static final String PROP_CREATIVE_VARIANT_IMAGE_URL = "creativeVariantImageUrl";

  private String creativeVariantName;
  /**
   * Kept as the raw string from JSON; nothing here parses or validates it, so its format is
   * whatever the sender supplies.
   */
  private String startTime;
  private String creativeVariantImageUrl;

  @JsonCreator
  public CreativeVariant(@JsonProperty(PROP_CREATIVE_VARIANT_NAME) String creativeVariantName,
                         @JsonProperty(PROP_START_TIME) String startTime,
                         @JsonProperty(PROP_CREATIVE_VARIANT_IMAGE_URL) String creativeVariantImageUrl) {
    this.creativeVariantName = creativeVariantName;
    this.startTime = startTime;
    this.creativeVariantImageUrl = creativeVariantImageUrl;
  }

  public String getCreativeVariantImageUrl() {
    return creativeVariantImageUrl;
  }

  public String getCreativeVariantName() {
    return creativeVariantName;
  }

  public String getStartTime() {
    return startTime;
  }

  /**
   * Prints the image URL before the start time, which differs from the field declaration order.
   */
  @Override
  public String toString() {
    return "CreativeVariant(" +
           "creativeVariantName=" + getCreativeVariantName() +
           ", creativeVariantImageUrl=" + getCreativeVariantImageUrl() +
           ", startTime=" + getStartTime() +
           ")";
  }
}
