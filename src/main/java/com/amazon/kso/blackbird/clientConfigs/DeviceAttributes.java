/*
 * Immutable value object for device and client details, made in code with the Lombok builder and
 * read from JSON through that same builder.
 */
package com.amazon.kso.blackbird.clientConfigs;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.extern.jackson.Jacksonized;

@Getter
@EqualsAndHashCode
@Builder
@Jacksonized
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use=JsonTypeInfo.Id.NAME, include=JsonTypeInfo.As.PROPERTY, property="type", defaultImpl = DeviceAttributes.class)
public class DeviceAttributes {
    private String userAgent;
    private String deviceType;
    private String deviceLocalTime;
    private String appVersion;
    private String apkVersion;
    private String launcherVersion;
    private String osVersion;
    private String dsn;
    private String acceptLanguage;
    private String sha1UDID;
    private String cor;
    private String pfm;
    private String devicePartnerId;
    private String sisId;
    private String directedId;
    private String idfa;
    /**
     * Primitive flags are false when the JSON or the builder leaves them out.
     */
    private boolean optOut;
    private String pconState;
    private String pconViewingRestrictions;
    private String avl;
    private String gvl;
    private boolean cookieConsentApplies;

}
