package com.amazon.kso.blackbird.arcus;

import org.json.JSONObject;

/**
 * Interface to be implemented by custom Arcus types, in order to translate the JSON Object to a custom type / class.
 * 
 * @param <T> Custom Type class to which the JSON Object will be translated.
 */
public interface CustomArcusTypeTranslator<T> {
    /**
     * Converts a JSON Object into a custom Arcus type / class.
     * 
     * @param property The name of the property that will be translated to a custom type.
     * @param j The JSON Object representing the property.
     * @return The custom type / class.
     */
    T toCustomType(final String property, final JSONObject j);
}
