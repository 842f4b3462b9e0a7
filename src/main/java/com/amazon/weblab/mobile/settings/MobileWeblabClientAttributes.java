/*
 * Holds the fixed description of one client application and a live map of the weblabs it
 * registers, each name mapped to its default treatment. The scalar fields are set once in the
 * constructor. addWeblab writes into the same map that getWeblabs returns, so a caller holding
 * that map sees later additions.
 */
package com.amazon.weblab.mobile.settings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The application a client serves and its registered weblabs.
 */
public class MobileWeblabClientAttributes implements IMobileWeblabClientAttributes {

    private final String mIdentifier;
    private final String mApplicationName;
    private final String mApplicationVersion;
    private final MobileWeblabOS mOS;
    private final String mOSVersion;
    /**
     * Concurrent because weblabs may be added while an update walks the key set.
     */
    private final Map<String, String> mWeblabs = new ConcurrentHashMap<String, String>();

    public MobileWeblabClientAttributes(String identifier, String applicationName, String applicationVersion,
                                        MobileWeblabOS os, String osVersion) {
        mIdentifier = identifier;
        mApplicationName = applicationName;
        mApplicationVersion = applicationVersion;
        mOS = os;
        mOSVersion = osVersion;
    }

    @Override
    public void addWeblab(String weblabName, String defaultVersion) {
        // Registering a name again replaces its default; ConcurrentHashMap rejects a null name or
        // default with NullPointerException.
        mWeblabs.put(weblabName, defaultVersion);
    }

    @Override
    public String getApplicationVersion() {
        return mApplicationVersion;
    }

    @Override
    public String getIdentifier() {
        return mIdentifier;
    }

    @Override
    public Map<String, String> getWeblabs() {
        return mWeblabs;
    }
}
