/*
 * Turns ceviche event JSON into click and impression report events and reads the related device
 * and Arcus settings. On JSON errors the lookup helpers log and return a fallback (an empty
 * string, -1, an empty JSON object, null or an empty map) instead of throwing, so the builders
 * carry on with partial input. isWCAP chooses between two shapes: WCAP events carry raw report
 * metadata and no ad, while all other events get a CevicheAd built by generateBlackbirdAd. Both
 * builders then record whether the screen magnifier is on.
 */
package com.amazon.kso.blackbird.cevicheEvent;

import android.content.Context;
import android.provider.Settings;

import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.service.ads.AdRole;
import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.amazon.kso.blackbird.service.events.BaseEvent;
import com.amazon.kso.blackbird.service.events.ads.ClickReportEvent;
import com.amazon.kso.blackbird.service.events.ads.ImpressionReportEvent;
import com.amazon.kso.blackbird.util.Utils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CevicheEventUtils {
    private static final Logger log = new Logger("kso." + Utils.getSimpleNameFromClassName(CevicheEventUtils.class.getName()));
    private static final String ACCESSIBILITY_DISPLAY_MAGNIFICATION_ENABLED =
            "accessibility_display_magnification_enabled";
    private static final int SCREEN_MAGNIFIER_ENABLED_VALUE = 1;
    private static final int SCREEN_MAGNIFIER_DISABLED_VALUE = 0;

    /**
     * A missing key gives an empty string after logging, so callers can call equals on the result
     * without a null check.
     */
    public static String getStringValue(JSONObject jsonObject, String key) {
        try {
            return jsonObject.getString(key);
        } catch (JSONException e) {
            log.error("getStringValue", "got error when get String from Json for " + key, e);
        }
        return "";
    }

    /**
     * A missing key or a non-numeric value gives -1 after logging, so loop bounds built from it
     * run zero times.
     */
    public static int getIntegerValue(String key, JSONObject jsonObject) {
        try {
            return Integer.parseInt(jsonObject.getString(key));
        } catch (JSONException | NumberFormatException e) {
            log.error("getIntegerValue", "got error when parsing JSON to get integer for " + key, e);
        }
        return -1;
    }

    /**
     * The has check runs first so that a missing key returns false without logging an error.
     */
    public static boolean isFeatureRotater(JSONObject jsonObject) {
        return jsonObject.has(CevicheEventConstants.PHYSICAL_ITEM_TYPE)
                && getStringValue(jsonObject,CevicheEventConstants.PHYSICAL_ITEM_TYPE).equals(CevicheEventConstants.FEATURED_ITEM);
    }

    /**
     * An event counts as WCAP if it has the versioned AdMetadata key, or if it is a feature
     * rotator whose additionalInfo JSON has item_fr_slot_index above zero; a slot index of 0, a
     * missing index (-1) or unparsable additionalInfo all give false.
     */
    public static boolean isWCAP(JSONObject jsonObject) {
        if (jsonObject.has(CevicheEventConstants.WCAP_AD_METADATA_KEY)) {
            return true;
        } else if (isFeatureRotater(jsonObject)) {
            // An empty or malformed additionalInfo string makes convertStringToJson return null,
            // which is handled just below.
            JSONObject additionalInformation = convertStringToJson(getStringValue(jsonObject,
                    CevicheEventConstants.ADDITIONAL_INFO));
            if (additionalInformation == null) {
                return false;
            }
            return getIntegerValue(CevicheEventConstants.FR_SLOT_INDEX, additionalInformation) > 0;
        }
        return false;
    }

    /**
     * Starts from an empty JSONObject, so a missing or non-object value still yields an object
     * that callers can query with has().
     */
    public static JSONObject getJson(JSONObject jsonObject, String key) {
        JSONObject resultJson = new JSONObject();
        try {
            resultJson = jsonObject.getJSONObject(key);
        } catch (JSONException e) {
            log.error("getJson", "got error when parsing JSON to get a Json for " + key, e);
        }
        return resultJson;
    }

    /**
     * Returns null rather than an empty object when the text does not parse, so callers must check
     * for null.
     */
    public static JSONObject convertStringToJson(String jsonString) {
        JSONObject result = null;
        try {
            result = new JSONObject(jsonString);
        } catch (JSONException e) {
            log.error("convertStringToJson", "got error when convert a String to Json", e);
        }
        return result;
    }

    /**
     * Only the exact string SCREEN_ON maps to SCREEN_ON; every other value, including unknown
     * states, becomes SCREEN_OFF.
     */
    public static BaseEvent.ScreenState getScreenState(String screenState) {
        if(screenState.equals("SCREEN_ON")) {
            return BaseEvent.ScreenState.SCREEN_ON;
        } else {
            return BaseEvent.ScreenState.SCREEN_OFF;
        }
    }

    /**
     * An empty placement name is always allowed. Any other name passes when it starts with an
     * entry of the Arcus allow list, so an entry "home" admits "home_banner". An empty list lets
     * no non-empty name through.
     */
    public static boolean isPlacementEnabledFor3P(String placementName) {
        if (placementName.isEmpty()) {
            return true;
        }
        ArcusManager arcusManager = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD);
        List<String> placements_allowed_for_3p = arcusManager.getList(BlackbirdArcusManagedProperty.PLACEMENTS_FOR_3P_REPORTING_ALLOW_LIST);
        for(String placement: placements_allowed_for_3p) {
            if(placementName.startsWith(placement)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only placementName, adId, creativeId and reportingMetadata come from the JSON, and missing
     * keys become empty strings. The ad always has role MAIN, zero start and end times, a null
     * slot, and empty variant, format and additional info.
     */
    public static BlackbirdAd generateBlackbirdAd(JSONObject jsonObject) {
        String placementName = getStringValue(jsonObject, CevicheEventConstants.PLACEMENT_NAME);
        AdRole role = AdRole.MAIN;
        String adId = getStringValue(jsonObject, CevicheEventConstants.AD_ID);
        String creativeId = getStringValue(jsonObject, CevicheEventConstants.CREATIVE_ID);
        String reportingMetadata = getStringValue(jsonObject, CevicheEventConstants.REPORTING_METADATA);
        long startTime = 0;
        long endTime = 0;
        String adSlot = null;
        String adVariant = "";
        String adFormat = "";
        String additionalInfo = "";

        log.debug("generateBlackbirdAd", "Generating the blackbirdAd with placementName: " + placementName + ", adId: " + adId + ", creativeId: " +
                creativeId + ", additionalAviaryMetadataJsonString: " + reportingMetadata);
        return new CevicheAd(placementName, role, startTime, endTime, adId, adSlot, creativeId, adVariant, adFormat, reportingMetadata, additionalInfo);
    }

    public static ClickReportEvent generateClickReportEvent(Context mContext, JSONObject jsonObject) {
        ClickReportEvent clickReportEvent;
        // WCAP events get no ad object; their data travels as report metadata instead.
        if (isWCAP(jsonObject)) {
            clickReportEvent = new ClickReportEvent(null);
            String additionalInfoJsonString = "";
            String reportingMetadata = "";
            // Feature rotator items keep their metadata under reportingMetadata and also pass
            // additionalInfo on, while plain WCAP items hold it under the versioned AdMetadata
            // key.
            if (isFeatureRotater(jsonObject)) {
                // Feature rotator flow
                reportingMetadata = getStringValue(jsonObject,
                        CevicheEventConstants.REPORTING_METADATA);
                additionalInfoJsonString =
                        getStringValue(jsonObject, CevicheEventConstants.ADDITIONAL_INFO);
                clickReportEvent.setAdditionalInfo(additionalInfoJsonString);
            } else {
                // Regular WCAP flow
                String key = CevicheEventConstants.WCAP_AD_METADATA_KEY;
                reportingMetadata = getStringValue(jsonObject, key);
            }
            clickReportEvent.setReportMetadata(reportingMetadata);
        } else {
            BlackbirdAd blackbirdAd = generateBlackbirdAd(jsonObject);
            clickReportEvent = new ClickReportEvent(blackbirdAd);
        }
        // This is set on both paths, after the event type has been chosen.
        clickReportEvent.setIsScreenMagnifierEnabled(isScreenMagnifierEnabled(mContext));

        return clickReportEvent;
    }

    /**
     * Follows generateClickReportEvent step for step but builds an impression event.
     */
    public static ImpressionReportEvent generateImpressionReportEvent(Context mContext, JSONObject jsonObject) {
        ImpressionReportEvent impReportEvent;
        if (isWCAP(jsonObject)) {
            impReportEvent = new ImpressionReportEvent(null);
            String reportingMetadata = "";
            String additionalInfo = "";
            if (isFeatureRotater(jsonObject)) {
                // Feature rotator flow
                reportingMetadata = getStringValue(jsonObject,
                        CevicheEventConstants.REPORTING_METADATA);
                additionalInfo = getStringValue(jsonObject,
                        CevicheEventConstants.ADDITIONAL_INFO);
                impReportEvent.setAdditionalInfo(additionalInfo);
            } else {
                // Regular WCAP flow
                String key = CevicheEventConstants.WCAP_AD_METADATA_KEY;
                reportingMetadata = getStringValue(jsonObject, key);
            }
            impReportEvent.setReportMetadata(reportingMetadata);
        } else {
            BlackbirdAd blackbirdAd = generateBlackbirdAd(jsonObject);
            impReportEvent = new ImpressionReportEvent(blackbirdAd);
        }
        impReportEvent.setIsScreenMagnifierEnabled(isScreenMagnifierEnabled(mContext));
        return impReportEvent;

    }

    /**
     * Reads the secure accessibility setting with 0 as the default, so an unset value counts as
     * off and only the value 1 means enabled.
     */
    public static boolean isScreenMagnifierEnabled(Context context) {
        int magEnabled = Settings.Secure.getInt(context.getContentResolver(),
                ACCESSIBILITY_DISPLAY_MAGNIFICATION_ENABLED, SCREEN_MAGNIFIER_DISABLED_VALUE);
        return magEnabled == SCREEN_MAGNIFIER_ENABLED_VALUE;
    }

    public static boolean bypassPlacementCheck() {
        ArcusManager  arcusManager = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD);
        return arcusManager.getBoolean(BlackbirdArcusManagedProperty.BYPASS_SHADOW_MODE_CHECK);
    }

    /**
     * Reads the value at key as a string and parses it into a map with Jackson. A missing key
     * gives an empty string, which does not parse, so the empty HashMap is returned and callers
     * can iterate over it directly.
     */
    public static Map<String, Object> getAdditionalMetadataMap(String key,
                                                               JSONObject jsonObject) {
        Map<String, Object> resultMap = new HashMap<String, Object>();
        String adMetaDataString = getStringValue(jsonObject, key);
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            resultMap = objectMapper.readValue(adMetaDataString,
                    new TypeReference<Map<String, Object>>(){});
        } catch (JsonProcessingException e) {
            log.error("getAdditionalMetadataMap", "got error when parsing JSON to get additional metadata map for " + key, e);
        }
        return resultMap;
    }

    /**
     * Checks the ad's placement name first, then metricReportingInfoMap.placementName inside the
     * report metadata JSON, and returns an empty string when neither supplies one.
     */
    public static String getPlacementName(BaseEvent event) {
        String placementName = "";
        if (event == null) {
            return placementName;
        }
        // When an ad exists, its placement decides the result. If that placement is null the
        // result is empty, and the report metadata is never consulted.
        if (event.getAd() != null) {
            if (event.getAd().getPlacementName() != null) {
                placementName = event.getAd().getPlacementName();
            }
            return placementName;
        }
        if (event.getReportMetadata() != null) {
            JSONObject metadataJson = convertStringToJson(event.getReportMetadata());
            if (metadataJson != null && metadataJson.has(CevicheEventConstants.METRIC_REPORTING_INFO_MAP)) {
                JSONObject metricJson = getJson(metadataJson, CevicheEventConstants.METRIC_REPORTING_INFO_MAP);
                if (metricJson.has(CevicheEventConstants.PLACEMENT_NAME)) {
                    placementName = getStringValue(metricJson, CevicheEventConstants.PLACEMENT_NAME);
                    return placementName;
                }
            }
        }
        return placementName;
    }

}
