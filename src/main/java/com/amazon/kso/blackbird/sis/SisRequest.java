package com.amazon.kso.blackbird.sis;

import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;
import com.amazon.kso.blackbird.json.BlackbirdJsonProcessor;
import com.amazon.kso.blackbird.log.Logger;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * The fields sent with a device registration SIS request.
 */
public class SisRequest {
    private static final Logger log = new Logger("kso.SisRequest");
    private final boolean optOut;
    /**
     * Not final, because setAuthDomain can set it after construction.
     */
    private String authDomain;
    private final String appId;
    private final String appName;
    private final String idfa;
    private final String sha1Udid;
    private final SisDeviceInfo deviceInfo;

    /**
     * Public constructor for the SIS request object.
     *
     * @param appName    The Amazon Ad app name.
     * @param authDomain The Amazon Ad auth domain.
     * @param idfa       The Amazon ad id
     * @param sha1Udid   The SHA-1 hash of the android id of this device
     * @param appId      The Amazon Ad app Id
     * @param deviceInfo The object with information about this device (e.g. model).
     * @param optOut     Whether the user opted out of ad tracking
     */
    public SisRequest(final String appName, final String authDomain, final String idfa,
                      final String sha1Udid, final String appId, final SisDeviceInfo deviceInfo, boolean optOut) {
        this.appName = appName;
        this.authDomain = authDomain;
        this.idfa = idfa;
        this.sha1Udid = sha1Udid;
        this.appId = appId;
        this.deviceInfo = deviceInfo;
        this.optOut = optOut;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppName() {
        return appName;
    }

    public String getAuthDomain() {
        return authDomain;
    }

    public SisDeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public String getIdfa() {
        return idfa;
    }

    /**
     * Get the map of query parameters to include in the URL.
     *
     * @return The query parameters.
     */
    public Map<String, String> getQueryParameters() {
        // TreeMap keeps the keys sorted by String order: app, appId, aud, dinfo, dt, idfa, oo,
        // sha1_udid. Null values are kept as entries, for example idfa when the advertising ID was
        // empty.
        final Map<String, String> result = new TreeMap<>();
        result.put("app", getAppName());
        result.put("aud", getAuthDomain());
        result.put("dt", "android");
        result.put("idfa", getIdfa());
        // The flag is read on each call, so the same request can gain or lose sha1_udid between
        // calls.
        if (ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).
                getBoolean(BlackbirdArcusManagedProperty.ANDROID_ID_SUPPORT_ENABLED)) {
            result.put("sha1_udid", getSha1Udid());
        }
        result.put("appId", getAppId());
        try {
            // If device info cannot be serialised, dinfo is left out and the other parameters are
            // still returned.
            result.put("dinfo", BlackbirdJsonProcessor.writeJsonAsString(getDeviceInfo()));
        } catch (IOException e) {
            log.info("getQueryParameters", "Got an exception while populating device info : " + e.getMessage());
        }
        // The opt-out flag is sent as "1" or "0".
        result.put("oo", Integer.toString(isOptOut() ? 1 : 0));
        return result;
    }

    public String getSha1Udid() {
        return sha1Udid;
    }

    public boolean isOptOut() {
        return optOut;
    }

    public void setAuthDomain(String authDomain) {
        this.authDomain = authDomain;
    }
}
