/*
 * Checked exception that serves as the general error type; its constructors forward the message
 * and cause unchanged to Exception, so callers must catch or declare it.
 */
package com.amazon.weblab.mobile.model;

/**
 * Generic API exception for MWAC.
 */
public class MobileWeblabException extends Exception {

    /**
     * A fixed serial id keeps the serialized form stable across builds.
     */
    private static final long serialVersionUID = -3245424427056184021L;

    public MobileWeblabException() {
        super();
    }

    public MobileWeblabException(String detailMessage) {
        super(detailMessage);
    }

    public MobileWeblabException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public MobileWeblabException(Throwable throwable) {
        super(throwable);
    }

}
