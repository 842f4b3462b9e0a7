/*
 * Holds an entity name and whether its registration is active, as an immutable value read by
 * Jackson from the keys "entityName" and "isActive", with unknown keys ignored. Lombok equality
 * and toString include the superclass fields, and CREATOR comes from the base class.
 */
package com.amazon.kso.blackbird.service;

import android.os.Parcelable;
import android.support.annotation.Keep;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@Keep
@JsonIgnoreProperties(ignoreUnknown = true)
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class DynamicContentRegistrationContext extends BlackbirdCommonBase {
    private static final String PROP_REGISTRATION_ENTITY_NAME = "entityName";
    private static final String PROP_IS_REGISTRATION_ACTIVE = "isActive";

    private final String entityName;
    private final boolean isActive;

    public DynamicContentRegistrationContext(
            @JsonProperty(PROP_REGISTRATION_ENTITY_NAME) final String entityName,
            @JsonProperty(PROP_IS_REGISTRATION_ACTIVE) final boolean isActive
    ){
        this.entityName = entityName;
        this.isActive = isActive;
    }

    public String getEntityName() {
        return entityName;
    }

    /**
     * Without this annotation, Jackson would name the boolean getter isActive() as "active", so
     * output would no longer match the "isActive" key used when reading.
     */
    @JsonProperty(PROP_IS_REGISTRATION_ACTIVE)
    public boolean isActive() {
        return isActive;
    }

    public static final Parcelable.Creator<DynamicContentRegistrationContext> CREATOR
            = getCreator(DynamicContentRegistrationContext.class);

}
