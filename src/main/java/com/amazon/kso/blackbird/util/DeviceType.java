/*
 * Lists the supported device models, each with an id string, a model string and an integer id.
 * getDeviceType matches Build.MODEL against each constant's model string and falls back to BUELLER
 * when nothing matches. isLegacyFTVEDevice checks whether that result is in a fixed set of six
 * POWER_DEVICE constants.
 */
package com.amazon.kso.blackbird.util;

import android.os.Build;

import com.google.common.collect.Sets;

import java.util.Set;

/*
 * Holds the Device ID and Name for Blackbird capable devices.
 */
public enum DeviceType {

    DEVICE_148("ADVBD696BHNV5", "AFTM", 148),
    SLOANE("A12GXV8XMS007S", "AFTS", 112),
    BUELLER("A2E0SNTXJVT7WK", "AFTB", 144),
    TANK("A2LWARUGJLBYEW", "AFTT", 487),
    NEEDLE("A2GFL5ZMWNE0PX", "AFTN", 632),
    TV_DEVICE_1("A3HF4YRA2L7XGC", "AFTA", 672),  
    POWER_DEVICE_1("AGHZIK8D6X7QR", "AFTRS", 537),  
    POWER_DEVICE_2("A1P7E7V3FCZKU6", "AFTAMST12", 752),  
    POWER_DEVICE_3("A1F8D55J0FWDTN", "AFTKMST12", 753),  
    POWER_DEVICE_4("A2XENJE3NY6GRA", "AFTVMST12", 754),  
    POWER_DEVICE_5("AFF5OAL5E3DIU", "AFTEAMR311", 854),  
    POWER_DEVICE_6("AP4RS91ZQ0OOI", "AFTJMST12", 855);

    /**
     * Holds all six POWER_DEVICE constants and no others.
     */
    private static final Set<DeviceType> RITA_DEVICE_TYPES = Sets.newHashSet(POWER_DEVICE_1, POWER_DEVICE_2, POWER_DEVICE_3,
            POWER_DEVICE_4, POWER_DEVICE_5, POWER_DEVICE_6);
    private final String mDeviceId;
    private final String mDeviceModel;
    private final int mId;

    DeviceType(String deviceId, String deviceModel, int id) {
        mDeviceId = deviceId;
        mDeviceModel = deviceModel;
        mId = id;
    }

    public static DeviceType getDeviceType() {
        return getDeviceTypeForModel(Build.MODEL);
    }

    /**
     * Returns the first constant, in declaration order, whose model equals the given string
     * exactly and case-sensitively. For example, "AFTS" gives SLOANE, while "afts", an unknown
     * model or null all give BUELLER.
     */
    private static DeviceType getDeviceTypeForModel(final String model) {
        for (DeviceType dt : DeviceType.values()) {
            if (dt.mDeviceModel.equals(model)) {
                return dt;
            }
        }
        return BUELLER;
    }

    @Deprecated
    public final String getDeviceId() {
        return mDeviceId;
    }

    public final String getDeviceModel() {
        return mDeviceModel;
    }
    
    public final int getId() {
        return mId;
    }

    /**
     * @return true if the current device is part of the RITA cohort of devices
     */
    public static boolean isLegacyFTVEDevice() {
        // Unknown models resolve to BUELLER, which is not in the set, so those devices return
        // false here.
        return RITA_DEVICE_TYPES.contains(getDeviceType());
    }
}
