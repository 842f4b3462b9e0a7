package com.amazon.kso.blackbird.arcus;

/**
 * Interface that defines the callback to be executed when an Arcus managed
 * property is updated.
 *
 */
public interface IArcusUpdateCallback {
    /**
     * Callback that is executed when the Arcus managed property is updated.
     */
    public void arcusConfigUpdateCallback(Object newValue);
}
