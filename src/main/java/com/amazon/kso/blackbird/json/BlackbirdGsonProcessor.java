/*
 * Supplies Gson deserializers that turn a bid response into GetBidResponseData and each ad slot
 * into a ResponseSlot of string key-value pairs, plus a shared Gson instance.
 * GetBidResponseDeserializer walks the top-level keys once, parsing "ads" into a list of slots and
 * copying string fields. ResponseSlotDeserializer flattens a slot's "kvp" object. Both expect a
 * JSON object at their root and convert primitive values to strings, so numbers and booleans
 * arrive as their text.
 */
package com.amazon.kso.blackbird.json;

import com.amazon.kso.blackbird.aps.response.GetBidResponseData;
import com.amazon.kso.blackbird.aps.response.ResponseSlot;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.internal.bind.JsonTreeReader;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlackbirdGsonProcessor {
    /**
     * Built with default settings and no adapters registered; getGson returns this single
     * instance.
     */
    private static final Gson gson = new Gson();

    public static Gson getGson() {
        return gson;
    }

    /**
     * Builds a {@link ResponseSlot} from the primitive values of the "kvp" object.
     */
    public static class ResponseSlotDeserializer implements JsonDeserializer<ResponseSlot> {
        /**
         * Only entries under "kvp" are read. If "kvp" is absent the slot gets an empty map, and
         * nested values that are not a JsonPrimitive are dropped.
         */
        private static final String PROP_KEY_VALUE_PAIRS = "kvp";

        @Override
        public ResponseSlot deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            JsonObject jsonObject = json.getAsJsonObject();
            Map<String, String> keyValuesPairs = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
                if (entry.getKey().equals(PROP_KEY_VALUE_PAIRS)) {
                    for (Map.Entry<String, JsonElement> keyValueEntry : entry.getValue().getAsJsonObject().entrySet()) {
                        if (keyValueEntry.getValue() instanceof JsonPrimitive) {
                            keyValuesPairs.put(keyValueEntry.getKey(), keyValueEntry.getValue().getAsString());
                        }
                    }
                }
            }
            return new ResponseSlot(keyValuesPairs);
        }
    }

    public static class GetBidResponseDeserializer implements JsonDeserializer<GetBidResponseData> {
        private static final String PROP_ADS = "ads";
        private static final String PROP_ERROR_CODE = "errorCode";
        private static final String PROP_ERROR_MESSAGE = "errorMessage";
        private static final String PROP_INSTR_PIXEL_URL = "instrPixelURL";
        private static final String PROP_STATUS = "status";

        /**
         * Five keys go to their own fields. Every other key whose value is a JsonPrimitive is kept in
         * otherValues, and the rest are dropped.
         */
        @Override
        public GetBidResponseData deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            JsonObject jsonObject = json.getAsJsonObject();
            // The anonymous TypeToken subclass captures the generic ArrayList<ResponseSlot> type
            // so Gson knows the element class at runtime.
            final Type adsType = new TypeToken<ArrayList<ResponseSlot>>() {}.getType();
            List<ResponseSlot> ads = null;
            String errorMessage = null;
            String errorCode = null;
            String status = null;
            String instrPixelUrl = null;
            Map<String, String> otherValues = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
                switch (entry.getKey()) {
                    case PROP_ADS:
                        // A fresh Gson with no adapters registered parses the ads subtree through
                        // a JsonTreeReader, reading the already-parsed elements without turning
                        // them back into text first.
                        final Gson gson = new Gson();
                        final JsonElement adElements = entry.getValue();
                        ads = adElements == null ? null : gson.fromJson(new JsonTreeReader(adElements), adsType);
                        break;

                    case PROP_INSTR_PIXEL_URL:
                        // The four named string keys are read with getAsString, so a numeric
                        // errorCode such as 404 becomes "404"; a key that is absent leaves its
                        // variable null.
                        instrPixelUrl = entry.getValue().getAsString();
                        break;

                    case PROP_ERROR_CODE:
                        errorCode = entry.getValue().getAsString();
                        break;

                    case PROP_ERROR_MESSAGE:
                        errorMessage = entry.getValue().getAsString();
                        break;

                    case PROP_STATUS:
                        status = entry.getValue().getAsString();
                        break;

                    default:
                        // For {"status":"ok","ttl":30,"meta":{}}, status is "ok", otherValues gets
                        // ttl="30" and meta is dropped; otherValues is an empty map rather than
                        // null when nothing is kept.
                        if (entry.getValue() instanceof JsonPrimitive) {
                            otherValues.put(entry.getKey(), entry.getValue().getAsString());
                        }
                        break;
                }
            }
            // ads stays null when the response has no "ads" key.
            return new GetBidResponseData(ads, instrPixelUrl, errorCode,
                    errorMessage, status, otherValues);
        }
    }
}
