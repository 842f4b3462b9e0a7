/*
 * Holds a single refresh strategy string that BlackbirdJsonProcessor reads from and writes to JSON
 * under the key "refreshStrategy", ignoring unknown keys on read.
 */
package com.amazon.kso.blackbird.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Container for additional blackbird metadata attached to Blackbird ads.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AdditionalBlackbirdMetadata {
  private static final String REFRESH_STRATEGY = "refreshStrategy";
  private String mRefreshStrategy;

  /**
   * Lets a caller create an empty instance and fill it later through setRefreshStrategy.
   */
  public AdditionalBlackbirdMetadata() {
  }

  public AdditionalBlackbirdMetadata(@JsonProperty(REFRESH_STRATEGY) String refreshStrategy) {
    mRefreshStrategy = refreshStrategy;
  }

  public String getRefreshStrategy() {
    return mRefreshStrategy;
  }

  public void setRefreshStrategy(String refreshStrategy) {
    this.mRefreshStrategy = refreshStrategy;
  }

  @Override
  public String toString() {
    return "AdditionalBlackbirdMetadata{" +
        "mRefreshStrategy=\'" + mRefreshStrategy + '\'' +
        '}';
  }
}
