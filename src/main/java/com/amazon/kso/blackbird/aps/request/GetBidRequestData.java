package com.amazon.kso.blackbird.aps.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of a bid request, built from the caller's Bundle; the PROP_ keys serve both as Bundle keys
 * and as the annotation names on the fields.
 */
public class GetBidRequestData {

    public static final String PROP_APP_ID = "appId";
    public static final String PROP_IS_TEST = "isTest";
    public static final String PROP_PACKAGE = "pkg";
    public static final String PROP_SLOTS = "slots";
    public static final String PROP_DEVICE = "device";

    @SerializedName(PROP_APP_ID) String appId;
    @SerializedName(PROP_IS_TEST) String isTest;
    @SerializedName(PROP_PACKAGE) Package pkg;
    @SerializedName(PROP_SLOTS) List<RequestSlot> slots;
    @SerializedName(PROP_DEVICE) APSDeviceInfo device;

    public GetBidRequestData(Context context, Bundle params) {
        appId = params.getString(PROP_APP_ID);
        isTest = params.getString(PROP_IS_TEST);
        pkg = Package.of(params.getBundle(PROP_PACKAGE));
        slots = RequestSlot.of(params.<Parcelable>getParcelableArrayList(PROP_SLOTS));
        device = new APSDeviceInfo(context);
    }

    public String getAppId() {
        return appId;
    }

    /**
     * Null when the Bundle has no slot with a slot key.
     */
    public List<RequestSlot> getSlots() {
        return slots;
    }

    public String getIsTest() {
        return isTest;
    }
}
