package com.amazon.kso.blackbird.arcus;

import com.amazon.kso.blackbird.arcus.validators.ArcusRangeValidator;
import com.amazon.kso.blackbird.arcus.validators.ArcusValidator;

import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Enum list of Arcus managed properties for default ads.
 */
public enum DefaultAdArcusManagedProperty implements IArcusManagedProperty {
    /**
     * The default is an empty unmodifiable map, so updateConfigMap takes its Map branch and
     * expects a JSON object. Each entry there must validate as a JSONArray.
     */
    ROTATIONAL_DEFAULT_ADS("rotationalDefaultAds", Collections
            .unmodifiableMap(new HashMap<Object, Object>()),
            new ArcusValidator<JSONArray>(JSONArray.class)),
    /**
     * In seconds, defaulting to 86400. A synced value outside the 60 to 86400 range fails
     * validation, and the earlier value stays.
     */
    DEFAULT_AD_ARCUS_SYNC_INTERVAL_SECONDS("defaultAdSyncRepeatIntervalSeconds", 86400,
            new ArcusRangeValidator<Integer>(Integer.class, 60, 86400));
    		
    private String[] groups;
    private String propertyName;
    private Object defaultValue;
    private ArcusValidator validator;

    private DefaultAdArcusManagedProperty(final String propertyName, final Object defaultValue,
            final ArcusValidator validator, final String... groups) {
        this.propertyName = propertyName;
        this.defaultValue = defaultValue;
        this.validator = validator;
        // Neither constant passes groups, so both properties are read from the top level of the
        // response.
        this.groups = groups;
    }

    /**
     * @return Returns the default value for this Arcus managed property.
     */
    public final Object getDefaultValue() {
        return defaultValue;
    }

    /**
     * @return Returns the list of group names for Arcus, in order to obtain the required
     * property. Groups are entered in hierarchical order.
     */
    public final String[] getGroups() {
        // Cloned so callers cannot alter the array shared by the enum constant.
        return groups.clone();
    }

    /**
     * @return Returns the string representation of the property name for Arcus property.
     */
    public final String getPropertyName() {
        return propertyName;
    }

    /**
     * @return Returns the validator associated with this property.
     */
    public final ArcusValidator getValidator() {
        return validator;
    }
}
