package com.amazon.weblab.mobile.settings;

import java.util.Map;

/**
 * What a client says about its application and the weblabs it reads.
 */
public interface IMobileWeblabClientAttributes {

    void addWeblab(String weblabName, String defaultVersion);

    String getApplicationVersion();

    String getIdentifier();

    /**
     * The registered weblabs, each mapped to its default treatment.
     */
    Map<String, String> getWeblabs();
}
