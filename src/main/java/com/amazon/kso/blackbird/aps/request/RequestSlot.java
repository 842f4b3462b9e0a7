/*
 * Turns Bundles describing ad slots into RequestSlot entries for a bid request. Only entries that
 * carry a slot UUID are kept.
 */
package com.amazon.kso.blackbird.aps.request;

import android.os.Bundle;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class RequestSlot {

    public static final String PROP_SLOT_UUID = "slot";
    public static final String PROP_PS = "ps";

    /**
     * Only this field has an explicit JSON name; ps, sz and slotId go out under their Java field
     * names.
     */
    @SerializedName(PROP_SLOT_UUID) final String slotUUID;

    final String ps;

    /**
     * Fixed defaults for size and slot id, which the constructor does not set.
     */
    String sz = "640x390";

    int slotId = 1;

    public RequestSlot(String slotUUID, String ps) {
        this.slotUUID = slotUUID;
        this.ps = ps;
    }

    /**
     * Each element is cast to Bundle, so a non-Bundle element throws ClassCastException. Entries
     * without the "slot" key are skipped, and ps may be null. Returns null both for null input and
     * when no entry qualifies, so callers never receive an empty list.
     */
    public static List<RequestSlot> of(List<Parcelable> slots) {
        if (slots == null) {
            return null;
        }

        List<RequestSlot> result = new ArrayList<>();

        for (Parcelable parcelable : slots) {
            Bundle bundle = (Bundle) parcelable;
            if (bundle.containsKey(PROP_SLOT_UUID)) {
                result.add(new RequestSlot(bundle.getString(PROP_SLOT_UUID), bundle.getString(PROP_PS)));
            }
        }

        return !result.isEmpty() ? result : null;
    }

    /*
     * Getters
     */
    public String getPs() {
        return ps;
    }

    public int getSlotId() {
        return slotId;
    }

    public String getSlotUUID() {
        return slotUUID;
    }

    public String getSz() {
        return sz;
    }

    @Override
    public String toString() {
        return "RequestSlot(slotUUID=" + getSlotUUID() + ", ps=" + getPs() + ")";
    }
}
