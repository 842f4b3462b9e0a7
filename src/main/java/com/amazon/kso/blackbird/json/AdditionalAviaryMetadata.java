/*
 * Carries the aviary metadata attached to an ad: third-party providers, a map of event tracker
 * lists keyed by string, a first-party reporting script URL, a bid id and a creative variant
 * config. Jackson builds it through the annotated constructor and writes it back out through the
 * annotated getters, so reads and writes use the same JSON keys, and unknown keys are ignored on
 * read. BlackbirdJsonProcessor.deserializeAviaryMetadata binds it and then replaces the provider
 * list with a type-filtered one through setThirdPartyProviders.
 */
package com.amazon.kso.blackbird.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/**
 * Container for Aviary metadata attached to Blackbird ads.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AdditionalAviaryMetadata {
    private static final String PROP_BID_ID = "bidId";
    private static final String PROP_CREATIVE_VARIANT_CONFIG = "creativeVariantConfig";
    private static final String PROP_EVENT_TRACKERS = "eventTrackers";
    private static final String PROP_FIRST_PARTY_REPORT_JS_FILE_URL = "firstPartyReportingJSFileURL";
    /**
     * Capitalised key, matched exactly by Jackson; BlackbirdJsonProcessor reads the same key from
     * the parsed tree when it rebuilds the provider list.
     */
    private static final String PROP_THIRD_PARTY_PROVIDERS = "ThreePProviders";

    private List<ThirdPartyProvider> mThirdPartyProviders;
    private Map<String, List<EventTrackerMetadata>> mEventTrackers;
    private String firstPartyReportJSFileUrl;
    private String mBidId;
    private CreativeVariantConfig mCreativeVariantConfig;

    @JsonCreator
    public AdditionalAviaryMetadata(@JsonProperty(PROP_THIRD_PARTY_PROVIDERS) List<ThirdPartyProvider> thirdPartyProviders,
                                    @JsonProperty(PROP_EVENT_TRACKERS) Map<String, List<EventTrackerMetadata>> eventTrackers,
                                    @JsonProperty(PROP_FIRST_PARTY_REPORT_JS_FILE_URL) String firstPartyReportJSFileUrl,
                                    @JsonProperty(PROP_BID_ID) String bidId,
                                    @JsonProperty(PROP_CREATIVE_VARIANT_CONFIG) CreativeVariantConfig creativeVariantConfig) {
        mThirdPartyProviders = thirdPartyProviders;
        mEventTrackers = eventTrackers;
        this.firstPartyReportJSFileUrl = firstPartyReportJSFileUrl;
        mBidId = bidId;
        mCreativeVariantConfig = creativeVariantConfig;
    }

    @JsonProperty(PROP_BID_ID)
    public String getBidId() {
        return mBidId;
    }

    @JsonProperty(PROP_CREATIVE_VARIANT_CONFIG)
    public CreativeVariantConfig getCreativeVariantConfig() {
        return mCreativeVariantConfig;
    }

    /**
     * The getter name differs from the property, so this annotation is what keeps the serialized
     * key as "eventTrackers" instead of one derived from the method name.
     */
    @JsonProperty(PROP_EVENT_TRACKERS)
    public Map<String, List<EventTrackerMetadata>> getEventTrackersMap() {
        return mEventTrackers;
    }

    @JsonProperty(PROP_FIRST_PARTY_REPORT_JS_FILE_URL)
    public String getFirstPartyReportJSFileUrl() {
        return firstPartyReportJSFileUrl;
    }

    @JsonProperty(PROP_THIRD_PARTY_PROVIDERS)
    public List<ThirdPartyProvider> getThirdPartyProviders() {
        return mThirdPartyProviders;
    }

    /**
     * Hidden from Jackson so binding does not treat it as a property; the processor calls it after
     * binding to install the filtered provider list, which is empty rather than null when the key
     * is absent.
     */
    @JsonIgnore
    public void setThirdPartyProviders(List<ThirdPartyProvider> thirdPartyProviders) {
        mThirdPartyProviders = thirdPartyProviders;
    }

    @Override
    public String toString() {
        return "AdditionalAviaryMetadata{" +
               "mThirdPartyProviders=" + mThirdPartyProviders +
               ",mEventTrackers=" + mEventTrackers +
               ",mBidId=" + mBidId +
               ",mCreativeVariantConfig=" + mCreativeVariantConfig +
               '}';
    }
}
