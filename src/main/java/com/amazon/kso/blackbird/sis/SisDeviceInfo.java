/*
 * Immutable device description exchanged as JSON under the make, model, os and osVersion keys. The
 * field annotations let Jackson write the private fields without getters, and the @JsonCreator
 * constructor reads the same four keys back. A key missing from the input leaves its field null.
 */
package com.amazon.kso.blackbird.sis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class SisDeviceInfo {
    private static final String MAKE_KEY = "make";
    private static final String MODEL_KEY = "model";
    private static final String OS_KEY = "os";
    private static final String OS_VERSION_KEY = "osVersion";

    @JsonProperty(MAKE_KEY)
    private final String make;
    @JsonProperty(MODEL_KEY)
    private final String model;
    @JsonProperty(OS_KEY)
    private final String os;
    @JsonProperty(OS_VERSION_KEY)
    private final String osVersion;

    @JsonCreator
    public SisDeviceInfo(@JsonProperty(MAKE_KEY) String make, @JsonProperty(MODEL_KEY) String model,
                            @JsonProperty(OS_KEY) String os, @JsonProperty(OS_VERSION_KEY) String osVersion) {
        this.make = make;
        this.model = model;
        this.os = os;
        this.osVersion = osVersion;
    }
}
