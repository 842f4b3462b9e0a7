// Stand-in for a remote configuration: its JSON text.
package com.amazonaws.mobileconnectors.remoteconfiguration;

import org.json.JSONException;
import org.json.JSONObject;

public class Configuration {
    private final String mJson;

    Configuration(String json) {
        mJson = json;
    }

    public JSONObject getAsJsonObject() throws JSONException {
        return new JSONObject(mJson);
    }

    public String getAsJsonString() {
        return mJson;
    }
}
