/*
 * Lists the failure kinds of a bid request. Each carries a readable message, and toString returns
 * that message, so printing a constant shows the message rather than the constant's name.
 */
package com.amazon.kso.blackbird.aps.response;

public enum ErrorType {

    // Requesting APS bids errors
    EMPTY_APP_ID("You must provide a non empty appId"),
    NO_VALID_SLOT("You must provide at least one valid slot"),
    TASK_TIMEOUT("Request task timeout"),

    // Amazon server errors
    SERVER_ERROR("Amazon server error"),
    NO_BID_AVAILABLE("No bid is available"),
    BAD_REQUEST("Bad request"),
    BAD_RESPONSE("Bad response"),
    SOCKET_TIMEOUT("Request socket timeout"),
    UNEXPECTED("Unexpected error"),
    TASK_UNEXPECTED("Unexpected task error");

    private String message;

    ErrorType(String message) {
        this.message = message;
    }

    public final String getMessage() {
        return message;
    }

    /**
     * Declared final so that no constant-specific body can override it.
     */
    @Override
    public final String toString() {
        return message;
    }
}
