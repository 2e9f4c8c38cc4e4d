/*
 * Maps the JSON reply of the part search that SeApi.partSearch reads: a status block, a total
 * count, and a list of parts, each of which may carry the customer's own part numbers with feature
 * name/value pairs. Each nested type ignores unknown properties. Lombok generates only getters, so
 * Jackson fills the private fields through their @JsonProperty names.
 */
package com.garvolin.lib.silicon_expert;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class SeApiKeywordSearchOutput {

    @JsonProperty("Status")
    private Status status;

    /**
     * The total count arrives as text, not as a number.
     */
    @JsonProperty("TotalItems")
    private String totalItems;

    /**
     * Only PartNumber and Manufacturer feed partSearch's scores; every other field passes through
     * untouched to callers.
     */
    @JsonProperty("Result")
    private List<SeApiPartDetails> result;

    @Getter
    @ToString
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Status {
        @JsonProperty("Code")
        private int code;

        @JsonProperty("Message")
        private String message;

        /**
         * Boolean here, while the CPN search's Status keeps Success as text.
         */
        @JsonProperty("Success")
        private boolean success;

        @JsonProperty("RequestID")
        private String requestID;
    }

    @Getter
    @ToString
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SeApiPartDetails {
        @JsonProperty("ComID")
        private String comId;

        @JsonProperty("PartNumber")
        private String partNumber;

        @JsonProperty("Manufacturer")
        private String manufacturer;

        @JsonProperty("PlName")
        private String plName;

        @JsonProperty("Description")
        private String description;

        @JsonProperty("Datasheet")
        private String datasheet;

        @JsonProperty("Lifecycle")
        private String lifecycle;

        @JsonProperty("RoHS")
        private String rohs;

        @JsonProperty("RoHSVersion")
        private String rohsVersion;

        @JsonProperty("MatchRating")
        private String matchRating;

        /**
         * Object accepts whatever JSON shape arrives, whether map, list or scalar, without a typed
         * model; ECADModels below works the same way.
         */
        @JsonProperty("AliasData")
        private Object aliasData;

        @JsonProperty("TaxPath")
        private String taxPath;

        @JsonProperty("TaxonomyPath")
        private String taxonomyPath;

        @JsonProperty("TaxonomyPathID")
        private String taxonomyPathId;

        @JsonProperty("ECADModels")
        private Object ecadModels;

        @JsonProperty("CustomerData")
        private CustomerData customerData;
    }

    @Getter
    @ToString
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CustomerData {
        /**
         * The customer's own part numbers linked to this part, in the same COM_ID/CPN/MPN/Supplier
         * shape as a CPN search result.
         */
        @JsonProperty("CPNs")
        private List<CPN> cpns;
    }

    @Getter
    @ToString
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CPN {
        @JsonProperty("COM_ID")
        private String comId;

        @JsonProperty("CPN")
        private String cpn;

        @JsonProperty("MPN")
        private String mpn;

        @JsonProperty("Supplier")
        private String supplier;

        @JsonProperty("ACL_Features")
        private List<ACLFeature> aclFeatures;
    }

    @Getter
    @ToString
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ACLFeature {
        /**
         * These JSON names are lower-case, unlike the rest, but SeApi's mapper matches names
         * case-insensitively either way.
         */
        @JsonProperty("featureName")
        private String featureName;

        @JsonProperty("featureValue")
        private String featureValue;
    }
}
