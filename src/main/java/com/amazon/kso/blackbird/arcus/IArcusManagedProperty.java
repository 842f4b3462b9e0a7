package com.amazon.kso.blackbird.arcus;

import com.amazon.kso.blackbird.arcus.validators.ArcusValidator;

/**
 * Interface that defines Arcus Managed Properties.
 *
 */
public interface IArcusManagedProperty {
    /**
     * @return Returns the default value for this Arcus managed property.
     */
    public Object getDefaultValue();

    /**
     * @return Returns the list of group names for Arcus, in order to obtain the required
     * property. Groups are entered in hierarchical order.
     */
    public String[] getGroups();

    /**
     * @return Returns the string representation of the property name for Arcus property.
     */
    public String getPropertyName();

    /**
     * @return Returns the validator associated with this property.
     */
    public ArcusValidator getValidator();

    /**
     * @return Returns the name of this property.
     */
    public String name();
}
