/*
 * Holds a parsed bid response, built by Gson through the deserializer named in @JsonAdapter.
 * getErrorType maps the response code string to an ErrorType. getKeyValuePairs flattens each
 * slot's key-value map into a Bundle for callers.
 */
package com.amazon.kso.blackbird.aps.response;

import android.os.Bundle;

import com.amazon.kso.blackbird.json.BlackbirdGsonProcessor;
import com.google.gson.annotations.JsonAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@JsonAdapter(BlackbirdGsonProcessor.GetBidResponseDeserializer.class)
public class GetBidResponseData {

	List<ResponseSlot> slots;

	String instrPixelURL;

	String responseCode;

	String errorMessage;

	String status;

	Map<String, String> extras;

	public GetBidResponseData(List<ResponseSlot> slots, String instrPixelURL, String responseCode,
	        String errorMessage, String status, Map<String, String> extras) {
		this.slots = slots;
		this.instrPixelURL = instrPixelURL;
		this.responseCode = responseCode;
		this.errorMessage = errorMessage;
		this.status = status;
		this.extras = extras;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Compares strings: "200" gives null, meaning no error; "204" gives NO_BID_AVAILABLE; "400"
	 * gives SERVER_ERROR. Anything else, such as "500" or a null code, gives UNEXPECTED.
	 */
	public ErrorType getErrorType() {

		if ("200".equals(responseCode)) {
			return null;
		} else if ("204".equals(responseCode)) {
			return ErrorType.NO_BID_AVAILABLE;
		} else if ("400".equals(responseCode)) {
			return ErrorType.SERVER_ERROR;
		} else {
			return ErrorType.UNEXPECTED;
		}
	}

	public Map<String, String> getExtras() {
		return extras;
	}

	public String getInstrPixelURL() {
		return instrPixelURL;
	}

	/**
	 * Builds one Bundle per slot whose map is non-null, in slot order. Slots with null maps are
	 * skipped, so the indexes need not line up with getSlots. An empty map still yields an empty
	 * Bundle. Returns null rather than an empty list when slots is null or every map is null.
	 */
	public ArrayList<Bundle> getKeyValuePairs() {
		ArrayList<Bundle> aaxKeyValueBundles = new ArrayList<>();
		if (slots != null) {
			for (ResponseSlot slot : slots) {
				Map<String, String> keyValuePairs = slot.getKeyValuePair();
				if (keyValuePairs != null) {
					Bundle aaxKeyValueBundle = new Bundle();
					for (Map.Entry<String, String> entry : keyValuePairs.entrySet()) {
						aaxKeyValueBundle.putString(entry.getKey(), entry.getValue());
					}
					aaxKeyValueBundles.add(aaxKeyValueBundle);
				}
			}
		}
		return (aaxKeyValueBundles.isEmpty()) ? null : aaxKeyValueBundles;
	}

	public String getResponseCode() {
		return responseCode;
	}

	public List<ResponseSlot> getSlots() {
		return slots;
	}

	public String getStatus() {
		return status;
	}
}
