/*
 * Collects a snapshot of the device into plain string fields: manufacturer, OS release, model,
 * default locale, display size and active network type. One constructor reads these from Android
 * system services when it runs. The other takes every value directly, so an instance can be built
 * without a Context. Nothing is refreshed after construction.
 */
package com.amazon.kso.blackbird.aps.request;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.Locale;

public class APSDeviceInfo {

    String make;

    String os;

    String osVersion;

    String model;

    String language;

    String country;

    String screenSize;

    String connectionType;

    public APSDeviceInfo(Context context) {
        make = Build.MANUFACTURER;
        os = "Android";
        osVersion = Build.VERSION.RELEASE;
        model = Build.MODEL;
        language = Locale.getDefault().getLanguage();
        country = Locale.getDefault().getCountry();

        // If the window service is unavailable, the metrics are never filled, and screenSize is
        // built from the unfilled DisplayMetrics.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(displayMetrics);
        }
        // Width comes first, then height, so a display 1920 wide and 1080 high gives "1920x1080".
        screenSize = displayMetrics.widthPixels + "x" + displayMetrics.heightPixels;

        // Starts as an empty string rather than null, so it stays empty when there is no
        // connectivity service or no active network.
        this.connectionType = "";

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                // The network's type name, such as "WIFI" or "MOBILE".
                connectionType = activeNetwork.getTypeName();
            }
        }
    }

    /**
     * Stores every argument as given, with no null checks or defaults.
     */
    public APSDeviceInfo(String make, String os, String osVersion, String model, String language,
            String country, String screenSize, String connectionType) {
        this.make = make;
        this.os = os;
        this.osVersion = osVersion;
        this.model = model;
        this.language = language;
        this.country = country;
        this.screenSize = screenSize;
        this.connectionType = connectionType;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public String getCountry() {
        return country;
    }

    public String getLanguage() {
        return language;
    }

    public String getMake() {
        return make;
    }

    public String getModel() {
        return model;
    }

    public String getOs() {
        return os;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getScreenSize() {
        return screenSize;
    }
}
