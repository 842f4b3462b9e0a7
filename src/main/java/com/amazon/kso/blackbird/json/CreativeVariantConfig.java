/*
 * Holds a configuration of a time zone and a list of creative variants that Jackson builds from
 * the "timezone" and "creativeVariants" JSON properties, ignoring any unknown properties; the
 * getters return the stored references unchanged.
 */
package com.amazon.kso.blackbird.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.TimeZone;

import lombok.ToString;

@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreativeVariantConfig {
    private static final String PROP_TIMEZONE_OPTION = "timezone";
    private static final String PROP_CREATIVE_VARIANT = "creativeVariants";

    private TimeZone timezone;
    private List<CreativeVariant> creativeVariants;

    /**
     * This method is called from Jackson.
     */
    @JsonCreator
    public CreativeVariantConfig(@JsonProperty(PROP_TIMEZONE_OPTION)TimeZone timezone,
                                 @JsonProperty(PROP_CREATIVE_VARIANT) List<CreativeVariant> creativeVariants) {
        // The arguments are stored without checks, so a property missing from the JSON leaves its
        // field null.
        this.timezone = timezone;
        this.creativeVariants = creativeVariants;
    }

    public List<CreativeVariant> getCreativeVariants() {
        return creativeVariants;
    }

    public TimeZone getTimezone() {
        return timezone;
    }
}
