package com.amazon.kso.blackbird.sis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Optional;

/**
 * Deserialized SIS response to an ad report. Indicates success or failure.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class SisResponse {

    /**
     * The ad id the response refers to, if any
     */
    @JsonProperty(value = "adId")
    private final String adId;

    /**
     * Message returned with the response, used for logging
     */
    @JsonProperty(value = "msg")
    private final String message;

    /**
     * A code indicating the response to a request
     */
    @JsonProperty(value = "rcode")
    private final SisResponseCode responseCode;

    /**
     * A missing "rcode" makes unboxing the null Integer throw NullPointerException, so
     * deserialization fails. A code with no matching constant leaves responseCode null.
     */
    @JsonCreator
    public SisResponse(@JsonProperty(value = "adId") final String adId,
                       @JsonProperty(value = "msg") final String message,
                       @JsonProperty(value = "rcode") final Integer responseCode) {
        this.adId = adId;
        this.message = message;
        this.responseCode = SisResponseCode.fromStatus(responseCode);
    }

    @JsonIgnore
    public Optional<String> getAdId() {
        return Optional.fromNullable(this.adId);
    }


    @JsonIgnore
    public int getNumericResponseCode() {
        // Throws NullPointerException when rcode matched no SisResponseCode constant.
        return this.responseCode.getNumericResponseCode();
    }

    @JsonIgnore
    public boolean isSuccessful() {
        // False for unknown codes as well as for the two error codes.
        return this.responseCode == SisResponseCode.SUCCESS;
    }

    @Override
    public String toString() {
        return "SisResponse{" +
                "adId='" + adId + '\'' +
                ", message='" + message + '\'' +
                ", responseCode=" + responseCode +
                '}';
    }
}
