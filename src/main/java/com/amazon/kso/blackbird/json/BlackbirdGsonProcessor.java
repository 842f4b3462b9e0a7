package com.amazon.kso.blackbird.json;

import com.amazon.kso.blackbird.aps.response.GetBidResponseData;
import com.amazon.kso.blackbird.aps.response.ResponseSlot;
import com.google.b.b.a.f;
import com.google.b.c.a_2;
import com.google.b.e;
import com.google.b.h;
import com.google.b.i;
import com.google.b.j;
import com.google.b.m;
import com.google.b.p;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A single instance created once and shared by every caller of getGson.
 */
public class BlackbirdGsonProcessor {
    private static final e gson = new e();

    public static e getGson() {
        return gson;
    }

    /**
     * Builds a {@link ResponseSlot} from the primitive values of the "kvp" object.
     */
    public static class ResponseSlotDeserializer implements i<ResponseSlot> {
        /**
         * Only entries under "kvp" are read. If "kvp" is absent the slot gets an empty map, and
         * nested values that are not a p are dropped.
         */
        private static final String PROP_KEY_VALUE_PAIRS = "kvp";

        @Override
        public ResponseSlot deserialize(j json, Type typeOfT, h context) {
            m jsonObject = json.g();
            Map<String, String> keyValuesPairs = new HashMap<>();
            for (Map.Entry<String, j> entry : jsonObject.a.entrySet()) {
                if (entry.getKey().equals(PROP_KEY_VALUE_PAIRS)) {
                    for (Map.Entry<String, j> keyValueEntry : entry.getValue().g().a.entrySet()) {
                        if (keyValueEntry.getValue() instanceof p) {
                            keyValuesPairs.put(keyValueEntry.getKey(), keyValueEntry.getValue().b());
                        }
                    }
                }
            }
            return new ResponseSlot(keyValuesPairs);
        }
    }

    public static class GetBidResponseDeserializer implements i<GetBidResponseData> {
        private static final String PROP_ADS = "ads";
        private static final String PROP_ERROR_CODE = "errorCode";
        private static final String PROP_ERROR_MESSAGE = "errorMessage";
        private static final String PROP_INSTR_PIXEL_URL = "instrPixelURL";
        private static final String PROP_STATUS = "status";

        /**
         * Five keys go to their own fields. Every other key whose value is a p is kept in
         * otherValues, and the rest are dropped.
         */
        @Override
        public GetBidResponseData deserialize(j json, Type typeOfT, h context) {
            m jsonObject = json.g();
            final Type adsType = new a_2<ArrayList<ResponseSlot>>() {}.getType();
            List<ResponseSlot> ads = null;
            String errorMessage = null;
            String errorCode = null;
            String status = null;
            String instrPixelUrl = null;
            Map<String, String> otherValues = new HashMap<>();
            for (Map.Entry<String, j> entry : jsonObject.a.entrySet()) {
                switch (entry.getKey()) {
                    case PROP_ADS:
                        final e gson = new e();
                        final j adElements = entry.getValue();
                        // The ads list is parsed by a fresh instance with no registered
                        // deserializers. Each element is therefore bound by that instance's
                        // defaults.
                        ads = adElements == null ? null : gson.a(new f(adElements), adsType);
                        break;

                    case PROP_INSTR_PIXEL_URL:
                        instrPixelUrl = entry.getValue().b();
                        break;

                    case PROP_ERROR_CODE:
                        errorCode = entry.getValue().b();
                        break;

                    case PROP_ERROR_MESSAGE:
                        errorMessage = entry.getValue().b();
                        break;

                    case PROP_STATUS:
                        status = entry.getValue().b();
                        break;

                    default:
                        if (entry.getValue() instanceof p) {
                            otherValues.put(entry.getKey(), entry.getValue().b());
                        }
                        break;
                }
            }
            return new GetBidResponseData(ads, instrPixelUrl, errorCode,
                    errorMessage, status, otherValues);
        }
    }
}
