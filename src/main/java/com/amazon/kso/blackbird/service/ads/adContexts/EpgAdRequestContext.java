/*
 * Has no fields of its own, so its JSON holds only the type information, and equals and hashCode
 * reduce to those of the base class.
 */
package com.amazon.kso.blackbird.service.ads.adContexts;

import android.os.Parcelable;
import android.support.annotation.Keep;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Context of the EPG; the class alone picks the handlers.
 */
@Keep
@JsonIgnoreProperties(ignoreUnknown = true)
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class EpgAdRequestContext extends AdRequestContext {

    public static final Parcelable.Creator<EpgAdRequestContext> CREATOR = getCreator(EpgAdRequestContext.class);
}
