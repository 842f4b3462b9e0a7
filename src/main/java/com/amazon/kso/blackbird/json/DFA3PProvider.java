/*
 * Concrete third-party provider that Jackson picks when a provider object's "type" is "DFA". It
 * adds impression and click tracking URLs to the provider name and JS file URL kept by the base
 * class. Jackson builds it through the annotated constructor, which hands the name and JS URL to
 * the superclass. The annotated getters write the two URLs back under the same property names.
 */
package com.amazon.kso.blackbird.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class DFA3PProvider extends ThirdPartyProvider {

    private static final String PROP_IMPRESSION_TRACKING_URL = "impressionURL";
    private static final String PROP_CLICK_TRACKING_URL = "clickURL";

    private String mImpressionTrackingURL;
    private String mClickTrackingURL;

    /**
     * This method is called from Jackson.
     */
    @JsonCreator
    public DFA3PProvider(
            @JsonProperty(PROP_PROVIDER_NAME) final String providerName,
            @JsonProperty(PROP_IMPRESSION_TRACKING_URL) final String impressionTrackingURL,
            @JsonProperty(PROP_CLICK_TRACKING_URL) final String clickTrackingURL,
            @JsonProperty(PROP_JS_FILE_URL) final String jsFileURL) {
        super(providerName, jsFileURL);
        mImpressionTrackingURL = impressionTrackingURL;
        mClickTrackingURL = clickTrackingURL;
    }

    @JsonProperty(PROP_CLICK_TRACKING_URL)
    public String getClickTrackingURL() {
        return mClickTrackingURL;
    }

    @JsonProperty(PROP_IMPRESSION_TRACKING_URL)
    public String getImpressionTrackingURL() {
        return mImpressionTrackingURL;
    }

    @Override
    public String toString() {
        // The JS file URL is read through getJSFileURL because the base field is private; the base
        // text is joined to this class's fields with no separator between them.
        return "DFA3PProvider{" + super.toString() +
                "mImpressionTrackingURL='" + mImpressionTrackingURL + '\'' +
                ", mClickTrackingURL='" + mClickTrackingURL + '\'' +
                ", mJSFileURL='" + getJSFileURL() + '\'' +
                '}';
    }
}
