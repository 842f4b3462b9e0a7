package com.amazon.kindle.kso.metrics.thirdpartytracking;

/**
 * What a reporting script calls, as deviceAttributes, to read the device data.
 */
public class DeviceAttributesJSAPI {
    private final DeviceAttributes deviceAttributes;

    public DeviceAttributesJSAPI(DeviceAttributes deviceAttributes) {
        this.deviceAttributes = deviceAttributes;
    }

    /**
     * The device's value for a key such as "advertising_id" or "pfm"; null for an unknown key.
     */
    public Object getDeviceAttribute(String key) {
        return deviceAttributes.getDeviceSpecificData().get(key);
    }
}
