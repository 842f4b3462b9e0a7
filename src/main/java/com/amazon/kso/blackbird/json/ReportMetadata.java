/*
 * Carries report data read from JSON: a list of third-party providers, a placement name and bid
 * attributes. Jackson fills all three through the annotated constructor. Because the getters carry
 * the same property names, they are written back under "threePProviders", "placementName" and
 * "bidAttributes" when serialized. Each provider element is resolved to its concrete subtype by
 * the type setup on ThirdPartyProvider. The placement name and provider list can be replaced after
 * construction, and the list is stored and returned as the same object.
 */
package com.amazon.kso.blackbird.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.ToString;

/**
 * Report metadata holding the third-party providers, the placement name and the bid attributes.
 */
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReportMetadata {

    private static final String PROP_THIRD_PARTY_PROVIDERS = "threePProviders";
    private static final String PROP_PLACEMENT_NAME = "placementName";
    private static final String PROP_BID_ATTRIBUTES = "bidAttributes";

    private List<ThirdPartyProvider> mThirdPartyProviders;
    private String mPlacementName;
    private BidAttributes mBidAttributes;

    /**
     * This method is called from Jackson.
     */
    @JsonCreator
    public ReportMetadata(
            @JsonProperty(PROP_THIRD_PARTY_PROVIDERS) final List<ThirdPartyProvider> thirdPartyProviders,
            @JsonProperty(PROP_PLACEMENT_NAME) final String placementName,
            @JsonProperty(PROP_BID_ATTRIBUTES) final BidAttributes bidAttributes) {
        mThirdPartyProviders = thirdPartyProviders;
        mPlacementName = placementName;
        mBidAttributes = bidAttributes;
    }

    @JsonProperty(PROP_BID_ATTRIBUTES)
    public BidAttributes getBidAttributes() {
        return mBidAttributes;
    }

    @JsonProperty(PROP_PLACEMENT_NAME)
    public String getPlacementName() {
        return mPlacementName;
    }

    @JsonProperty(PROP_THIRD_PARTY_PROVIDERS)
    public List<ThirdPartyProvider> getThirdPartyProviders() {
        return mThirdPartyProviders;
    }

    public void setPlacementName(final String placementName) {
        mPlacementName = placementName;
    }

    @JsonIgnore
    public void setThirdPartyProviders(final List<ThirdPartyProvider> thirdPartyProviders) {
        mThirdPartyProviders = thirdPartyProviders;
    }
}
