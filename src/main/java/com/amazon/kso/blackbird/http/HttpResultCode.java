/*
 * Classifies the outcome of an HTTP request; HttpRequest.makeRequest returns one of these. Each
 * value carries a short description, which toString returns, and flags for whether a retry may
 * help and whether the failure may come from connectivity.
 */
package com.amazon.kso.blackbird.http;

import lombok.Getter;

@Getter
public enum HttpResultCode {
    SUCCEEDED("None", false, false),
    FAILED("Unknown", false, false),
    FAILED_RETRIEVING_DATA("RetrievingData", true, true),
    FAILED_SERVER_IS_DOWN("ServerDown", true, true),
    FAILED_WRITING_DATA("WritingData", true, true),
    SERVER_ERROR("ServerError", true, true),
    /**
     * Timeouts while writing or connecting are not retryable, but a read timeout is.
     */
    FAILED_TIMEOUT("Timeout", false, true),
    FAILED_CONNECTION_TIMEOUT("ConnectionTimeout", false, true),
    FAILED_READ_TIMEOUT("ReadTimeout", true, true),
    /**
     * Covers 4xx responses, marked neither retryable nor a connection issue.
     */
    CLIENT_ERROR("ClientError", false, false),
    FAILED_TO_GET_AUTH_CONNECTION("CredentialsIssue", false, false);

    /**
     * Main description of the result.
     */
    private final String description;

    /**
     * True if the result is retryable.
     */
    private final boolean isRetryable;

    /**
     * True if the result is a connection issue.
     */
    private final boolean isPossiblyConnectionIssue;

    HttpResultCode(String desc, boolean isRetryable, boolean isPossiblyConnectionIssue) {
        description = desc;
        this.isRetryable = isRetryable;
        this.isPossiblyConnectionIssue = isPossiblyConnectionIssue;
    }

    @Override
    public final String toString() {
        return getDescription();
    }
}
