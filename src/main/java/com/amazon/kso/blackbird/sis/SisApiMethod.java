/*
 * Each constant carries the exact API method string, whose wording and casing differ from the
 * constant name, and getMethodSegment returns it.
 */
package com.amazon.kso.blackbird.sis;

public enum SisApiMethod {
    GENERATE_DID("generate_did"),
    UPDATE_DEVICE_INFO("update_dev_info"),
    REGISTER_O_AUTH("RegisterOAuth");

    private final String methodSegment;

    SisApiMethod(String methodSegment) {
        this.methodSegment = methodSegment;
    }

    public final String getMethodSegment() {
        return methodSegment;
    }
}
