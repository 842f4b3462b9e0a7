/*
 * Abstract base for third-party providers read from JSON, where each object's "type" property
 * names the concrete subclass. "DFA" is the only name registered here, and it maps to
 * DFA3PProvider. The class stores the provider name and JS file URL that subclass constructors
 * pass up, and JSON properties it does not know are ignored.
 */
package com.amazon.kso.blackbird.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/*
 * Base of third-party providers; the concrete subtype is picked by the "type" property.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = DFA3PProvider.class, name = "DFA"),
})
public abstract class ThirdPartyProvider {
    // Package-private so subclass constructors in this package can bind their parameters to the
    // same property names.
    static final String PROP_PROVIDER_NAME = "providerName";
    static final String PROP_JS_FILE_URL = "JSFileURL";

    protected final String mProviderName;
    private String mJSFileURL;

    public ThirdPartyProvider(
            final String providerName,
            final String jsFileURL) {
        mProviderName = providerName;
        mJSFileURL = jsFileURL;
    }

    @JsonProperty(PROP_JS_FILE_URL)
    public String getJSFileURL() {
        return mJSFileURL;
    }

    public String getProviderName() {
        return mProviderName;
    }

    @Override
    public String toString() {
        // Only the provider name appears here; DFA3PProvider puts its URLs and the JS file URL
        // around this text.
        return "ThirdPartyProvider{" +
                "mProviderName='" + mProviderName + '\'' +
                '}';
    }
}
