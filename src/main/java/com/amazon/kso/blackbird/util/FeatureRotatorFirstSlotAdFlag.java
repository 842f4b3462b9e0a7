package com.amazon.kso.blackbird.util;

import com.amazon.kso.blackbird.jsEventsTracking.ClientEventsWrapper;
import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.amazon.kso.blackbird.service.ads.FeaturedRotatorAd;
import com.amazon.kso.blackbird.service.events.BaseEvent;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * isAd is one static value shared by every event until setFlag changes it.
 */
public class FeatureRotatorFirstSlotAdFlag {

    private static final String FR_HOME_SLOT_1_PLACEMENT_NAME = "Launcher.Home.FR.1";
    
    private static final String EMPTY_JSON_STRING = "{}";

    // name of the Boolean flag in the additionalData content of the event
    private static final String FLAG_NAME_IN_ADDITIONAL_DATA = "isFRSlotOneAd";


    private static boolean isAd = false;

    /**
     * attach the flag to the additional info of the wrapped report event.
     * @param eventsWrapper wrapper holding the event to report
     */
    public static void attachFlag(ClientEventsWrapper eventsWrapper) {
        BaseEvent event = eventsWrapper.getReportEvent();
        // A missing additionalInfo is treated as an empty JSON object, so the flag can still be
        // added.
        final String eventContent = event.getAdditionalInfo() == null ?
                                    EMPTY_JSON_STRING :
                                    event.getAdditionalInfo();
        // convert to a GSON JsonObject
        JsonObject jsonObject = GsonUtil.getInstance().fromJson(eventContent, JsonObject.class);
        // write the flag to the flag name and set the value accordingly - this defaults to false.
        Boolean flag = isAd;
        // The value written is whatever setFlag last stored. It is false if setFlag was never
        // called.
        jsonObject.add(FLAG_NAME_IN_ADDITIONAL_DATA, flag == null ? JsonNull.INSTANCE : new JsonPrimitive(flag));
        // write the updated JSON back to the event
        event.setAdditionalInfo((jsonObject).toString());

    }

    public static void setFlag(boolean isSlot1FRAd) {
        isAd = isSlot1FRAd;
    }

    public static boolean getFlag() { return isAd; }

    public static boolean isFRAd(BlackbirdAd ad) {
        return ad instanceof FeaturedRotatorAd;
    }

    public static boolean isPlacementFRHomeSlot1(String placementName) {
        // The constant is on the left, so a null placementName returns false. The match is exact
        // and case-sensitive.
        return FR_HOME_SLOT_1_PLACEMENT_NAME.equals(placementName);
    }


}
