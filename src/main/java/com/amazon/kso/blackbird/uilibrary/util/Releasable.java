package com.amazon.kso.blackbird.uilibrary.util;

/**
 * Contract for releasing all the resources.
 */
public interface Releasable {

    /** Release all the resources. */
    void release();
}
