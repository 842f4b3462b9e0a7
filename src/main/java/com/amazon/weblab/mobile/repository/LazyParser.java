/*
 * Wraps a saved JSON object that maps weblab names to assignment objects, so each assignment reads
 * its fields only when asked. parse makes one LazyTreatmentAssignment per top-level key, and all
 * of them share a single Inflator over the same JSONObject. On each call the Inflator looks up the
 * weblab's object by name and fetches one typed value from it.
 */
package com.amazon.weblab.mobile.repository;

import com.amazon.weblab.mobile.model.LazyTreatmentAssignment;
import com.amazon.weblab.mobile.model.TreatmentAssignment;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Turns the saved assignments object (weblab name to assignment object) into assignments whose
 * values are read from it only when first asked for.
 */
public final class LazyParser {

    private LazyParser() {
    }

    /**
     * Nothing beyond the key set is read here, so a malformed or missing field shows up later, as
     * a JSONException from an Inflator getter; an empty object gives an empty map.
     */
    static Map<String, TreatmentAssignment> parse(JSONObject assignments) {
        Inflator inflator = new Inflator(assignments);
        Map<String, TreatmentAssignment> parsed = new HashMap<String, TreatmentAssignment>();
        for (Iterator<String> it = assignments.keys(); it.hasNext(); ) {
            String weblab = it.next();
            parsed.put(weblab, new LazyTreatmentAssignment(weblab, inflator));
        }
        return parsed;
    }

    /**
     * Reads one value of one weblab's assignment object.
     */
    public static final class Inflator {
        private final JSONObject mAssignments;

        Inflator(JSONObject assignments) {
            mAssignments = assignments;
        }

        public boolean getBool(String weblab, String key) throws JSONException {
            return mAssignments.getJSONObject(weblab).getBoolean(key);
        }

        public long getLong(String weblab, String key) throws JSONException {
            return mAssignments.getJSONObject(weblab).getLong(key);
        }

        public String getString(String weblab, String key) throws JSONException {
            return mAssignments.getJSONObject(weblab).getString(key);
        }
    }
}
