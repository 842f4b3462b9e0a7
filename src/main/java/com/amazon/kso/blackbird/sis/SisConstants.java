/*
 * Shared short key names for SIS request and response fields, such as device type, hashed device
 * id, ad id, opt-out and response code, plus fixed app identity strings.
 */
package com.amazon.kso.blackbird.sis;

import android.os.Build;

public class SisConstants {

    public static final String SIS_DEVICE_TYPE_KEY = "dt";
    public static final String SHA_1_UNIQUE_DEVICE_ID_KEY = "sha1_udid";
    public static final String MESSAGE_KEY = "msg";
    public static final String AD_ID_KEY = "adId";
    public static final String IDFA_KEY = "idfa";

    public static final String AUTH_DOMAIN_KEY = "aud";
    public static final String APP_ID_KEY = "appId";
    public static final String APP_NAME_KEY = "app";
    public static final String OPT_OUT_KEY = "oo";
    public static final String RESPONSE_CODE_KEY = "rcode";
    public static final String DEVICE_INFO_KEY = "dinfo";

    public static final String ANDROID_DEVICE_TYPE = "android";
    public static final String APP_ID = "YOUR_SIS_APP_ID";
    public static final String APP_NAME = "firetvblackbird";

    /**
     * Built once when the class loads from the running device's Build manufacturer, model and OS
     * release, with the OS name fixed to "Android".
     */
    public static final SisDeviceInfo SIS_DEVICE_INFO = new SisDeviceInfo(Build.MANUFACTURER, Build.MODEL, "Android", Build.VERSION.RELEASE);

}
