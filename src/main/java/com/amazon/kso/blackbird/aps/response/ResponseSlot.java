/*
 * Holds one slot of a bid response as a key-value map read from the JSON name "kvp". Gson decodes
 * it through the deserializer named in @JsonAdapter, and GetBidResponseData copies each map into a
 * Bundle.
 */
package com.amazon.kso.blackbird.aps.response;

import com.amazon.kso.blackbird.json.BlackbirdGsonProcessor;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

@JsonAdapter(BlackbirdGsonProcessor.ResponseSlotDeserializer.class)
public class ResponseSlot {

	private static final String PROP_KEY_VALUE_PAIRS = "kvp";

	@SerializedName(PROP_KEY_VALUE_PAIRS) Map<String, String> keyValuePair;

	public ResponseSlot(Map<String, String> keyValuePair) {
		this.keyValuePair = keyValuePair;
	}

	public Map<String, String> getKeyValuePair() {
		return keyValuePair;
	}
}
