/*
 * Maps the integer result codes in SIS responses to named constants and back. Each constant keeps
 * its number, and a static index built from every constant lets fromStatus turn a raw code into
 * its constant.
 */
package com.amazon.kso.blackbird.sis;

import com.google.common.base.Function;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Map;

/**
 * SisResponseCode integer codes defined by their meanings
 */
public enum SisResponseCode {
    SUCCESS(1),
    ERROR_PARAMETERS_MISSING(101),
    ERROR_INTERNAL_FAILURE(102)
    ;

    /**
     * Built once at class load from all constants; uniqueIndex rejects repeated keys, so a new
     * constant reusing an existing number makes class initialization fail.
     */
    private static final Map<Integer, SisResponseCode> STATUS_LOOKUP =
            Maps.uniqueIndex(Arrays.asList(SisResponseCode.values()), new Function<SisResponseCode, Integer>() {
                @Override
                public final Integer apply(final SisResponseCode entry) {
                    return entry.getNumericResponseCode();
                }
            });

    private final int numericResponseCode_;

    SisResponseCode(int numericResponseCode) {
        this.numericResponseCode_ = numericResponseCode;
    }

    public final int getNumericResponseCode() {
        return this.numericResponseCode_;
    }

    /**
     * An unlisted code, such as 103, yields null rather than an exception.
     */
    public static SisResponseCode fromStatus(int status) {
        return STATUS_LOOKUP.get(status);
    }
}
