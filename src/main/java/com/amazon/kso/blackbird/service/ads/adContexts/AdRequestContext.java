package com.amazon.kso.blackbird.service.ads.adContexts;

import android.os.Parcelable;
import android.support.annotation.Keep;

import com.amazon.kso.blackbird.service.BlackbirdCommonBase;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * The client that asks for ads or reports events. The JSON names the concrete class, so a context
 * stored in the queue database reads back as the same subclass, which picks the handlers.
 */
@Keep
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public abstract class AdRequestContext extends BlackbirdCommonBase {

    /**
     * Reads any subclass, as the JSON names it.
     */
    public static final Parcelable.Creator<AdRequestContext> CREATOR = getCreator(AdRequestContext.class);
}
