/*
 * Collects the fields of a SIS request through chained setters, each storing one value and
 * returning this builder so calls can be strung together, then hands them all to the SisRequest
 * constructor in one step. Any string left unset reaches the request as null.
 */
package com.amazon.kso.blackbird.sis;

public class SisRequestBuilder {
    private String mAppId;
    private String mAppName;
    private String mAuthDomain;
    private String mIdfa;
    private String mSha1Udid;
    private SisDeviceInfo mDeviceInfo;
    /**
     * Stays false, meaning not opted out, unless setOptOut is called.
     */
    private boolean mOptOut;

    /**
     * Builds the SIS request object from the values set on this builder.
     *
     * @return sisRequest object
     */
    public SisRequest createSisRequest() {
        // The constructor takes the app name first and the app id fifth, so keep this order when
        // editing, since a swap would compile but mix the strings.
        return new SisRequest(mAppName, mAuthDomain, mIdfa, mSha1Udid, mAppId, mDeviceInfo, mOptOut);
    }

    public SisRequestBuilder setAppId(final String appId) {
        mAppId = appId;
        return this;
    }

    public SisRequestBuilder setAppName(final String appName) {
        mAppName = appName;
        return this;
    }

    public SisRequestBuilder setAuthDomain(final String authDomain) {
        mAuthDomain = authDomain;
        return this;
    }

    public SisRequestBuilder setDeviceInfo(final SisDeviceInfo deviceInfo) {
        mDeviceInfo = deviceInfo;
        return this;
    }

    public SisRequestBuilder setIdfa(final String idfa) {
        mIdfa = idfa;
        return this;
    }

    public SisRequestBuilder setOptOut(final boolean optOut) {
        mOptOut = optOut;
        return this;
    }

    public SisRequestBuilder setSha1Udid(String sha1Udid) {
        mSha1Udid = sha1Udid;
        return this;
    }
}
