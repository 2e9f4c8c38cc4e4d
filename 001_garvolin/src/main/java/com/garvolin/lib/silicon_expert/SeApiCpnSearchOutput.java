/*
 * Maps the JSON reply of a customer-part-number search, read by SeApi.cpnSearch, onto a status
 * block and a wrapper whose list ties each customer part number to a COM_ID, MPN and supplier.
 */
package com.garvolin.lib.silicon_expert;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class SeApiCpnSearchOutput {
    @JsonProperty("Status")
    private Status status;

    @JsonProperty("Results")
    private ResultWrapper results;

    @Getter
    @ToString
    public static class Status {
        @JsonProperty("Code")
        private String code;

        @JsonProperty("Message")
        private String message;

        @JsonProperty("Success")
        private String success;
    }

    @Getter
    @ToString
    public static class ResultWrapper {
        /**
         * With SeApi's mapper settings, a single object here becomes a one-element list.
         */
        @JsonProperty("ResultDto")
        private List<CpnSearchResult> resultDto;
    }

    @Getter
    @ToString
    public static class CpnSearchResult {
        @JsonProperty("COM_ID")
        private String comId;

        @JsonProperty("CPN")
        private String cpn;

        @JsonProperty("MPN")
        private String mpn;

        @JsonProperty("Supplier")
        private String supplier;
    }
}
