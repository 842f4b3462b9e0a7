/*
 * Holds one app package's name, label, version string and version name. It is built from a Bundle
 * in of and serialized by Gson under short names. The same PROP_ constants serve as the Bundle
 * keys and the JSON names, so a Bundle written with them maps field for field onto the JSON
 * object.
 */
package com.amazon.kso.blackbird.aps.request;

import android.os.Bundle;

import com.google.gson.annotations.SerializedName;

public class Package {

    /**
     * Changing any of these keys changes both the Bundle input contract and the JSON wire format.
     */
    public static final String PROP_PACKAGE_NAME = "pn";
    public static final String PROP_LABEL = "lbl";
    public static final String PROP_VERSION = "v";
    public static final String PROP_VERSION_NAME = "vn";

    @SerializedName(PROP_PACKAGE_NAME) String name;
    @SerializedName(PROP_LABEL) String label;
    @SerializedName(PROP_VERSION) String version;
    @SerializedName(PROP_VERSION_NAME) String versionName;

    public Package(String name, String label, String version, String versionName) {
        this.name = name;
        this.label = label;
        this.version = version;
        this.versionName = versionName;
    }

    /**
     * Returns null for a null bundle, and any missing key becomes a null field rather than an
     * error.
     */
    public static Package of(Bundle bundle) {
        if (bundle == null) {
            return null;
        }

        return new Package(
                bundle.getString(PROP_PACKAGE_NAME),
                bundle.getString(PROP_LABEL),
                bundle.getString(PROP_VERSION),
                bundle.getString(PROP_VERSION_NAME)
        );
    }

    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getVersionName() {
        return versionName;
    }
}
