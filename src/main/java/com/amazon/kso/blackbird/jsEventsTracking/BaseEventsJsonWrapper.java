/*
 * Gives Jackson a polymorphic root for a report's event JSON that carries only an event UUID. When
 * reading, the "type" property picks the concrete subclass from the registered names; when a
 * subclass instance is written, its registered name is written into "type".
 */
package com.amazon.kso.blackbird.jsEventsTracking;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The base class for EventsJsonWrapper
 * <p>
 * Subtypes are resolved by the "type" property.
 */
@EqualsAndHashCode
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "type"
)
@JsonSubTypes({
        // These name strings are the literal values of the "type" property. Changing one changes
        // the JSON that is written, and JSON that still carries the old name will no longer
        // resolve to a subclass.
        @JsonSubTypes.Type(value = FirstPartyEventsJsonWrapper.class, name = "firstPartyEventsJson"),
        @JsonSubTypes.Type(value = ThirdPartyEventsJsonWrapper.class, name = "thirdPartyEventsJson")
})
@Getter
@Setter
public class BaseEventsJsonWrapper {
    protected static final String PROP_EVENT_UUID = "eventUUID";
    private String eventUUID;

    // Jackson binds the eventUUID JSON property to this parameter when reading. If the property is
    // absent, the UUID is null.
    public BaseEventsJsonWrapper(@JsonProperty(PROP_EVENT_UUID) String eventUUID) {
        this.eventUUID = eventUUID;
    }
}
