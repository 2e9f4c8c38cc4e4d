package com.garvolin.lib.silicon_expert;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.ToString;

/**
 * Reply of the authentication request: only its status is read.
 */
@ToString
public class SeApiAuthenticationOutput {
    @JsonProperty("Status")
    Status status;

    @ToString
    public static class Status {
        @JsonProperty("Code")
        String code;

        @JsonProperty("Message")
        String message;

        @JsonProperty("Success")
        boolean success;
    }
}
