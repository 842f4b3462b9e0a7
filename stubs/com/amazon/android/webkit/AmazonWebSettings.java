// Stand-in for the device web-view library (com.amazon.android.webkit), which no registry serves:
// it hands on to android.webkit, with only the members the app calls.
package com.amazon.android.webkit;

import android.webkit.WebSettings;

/** The web view's settings, handed on to android.webkit.WebSettings. */
public class AmazonWebSettings {
    public enum PluginState { ON, ON_DEMAND, OFF }

    private final WebSettings mSettings;

    AmazonWebSettings(WebSettings settings) {
        mSettings = settings;
    }

    public void setJavaScriptEnabled(boolean flag) {
        mSettings.setJavaScriptEnabled(flag);
    }

    public void setSavePassword(boolean flag) {
        mSettings.setSavePassword(flag);
    }

    public void setPluginState(PluginState state) {
        mSettings.setPluginState(WebSettings.PluginState.valueOf(state.name()));
    }

    public void setMediaPlaybackRequiresUserGesture(boolean flag) {
        mSettings.setMediaPlaybackRequiresUserGesture(flag);
    }

    public void setNeedInitialFocus(boolean flag) {
        mSettings.setNeedInitialFocus(flag);
    }

    public void setBuiltInZoomControls(boolean flag) {
        mSettings.setBuiltInZoomControls(flag);
    }

    public void setDisplayZoomControls(boolean flag) {
        mSettings.setDisplayZoomControls(flag);
    }

    public void setSupportZoom(boolean flag) {
        mSettings.setSupportZoom(flag);
    }

    public void setUseWideViewPort(boolean flag) {
        mSettings.setUseWideViewPort(flag);
    }

    public void setLoadWithOverviewMode(boolean flag) {
        mSettings.setLoadWithOverviewMode(flag);
    }

    public void setDatabaseEnabled(boolean flag) {
        mSettings.setDatabaseEnabled(flag);
    }

    public void setDatabasePath(String path) {
        mSettings.setDatabasePath(path);
    }

    public void setDomStorageEnabled(boolean flag) {
        mSettings.setDomStorageEnabled(flag);
    }
}
