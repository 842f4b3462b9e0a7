/*
 * Holds one ObjectMapper, created when the class loads and shared by every caller, so any
 * configuration change affects all users.
 */
package com.amazon.kso.blackbird.service.utils;

import android.support.annotation.Keep;

import com.fasterxml.jackson.databind.ObjectMapper;

@Keep
public class JacksonUtil {

    private static final ObjectMapper mObjectMapper = new ObjectMapper();

    public static ObjectMapper getObjectMapper() {
        return mObjectMapper;
    }

}
