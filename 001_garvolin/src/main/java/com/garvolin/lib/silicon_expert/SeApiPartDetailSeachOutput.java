/*
 * Binds a part-detail search response, read as JSON by Jackson, into a tree of static nested
 * classes under a status block and a results block. Each nested class maps its fields to JSON keys
 * through @JsonProperty. Each also uses @JsonIgnoreProperties(ignoreUnknown = true), so keys it
 * does not declare are dropped and the read does not fail on them. Lombok @Getter gives every
 * nested class read-only access, while the outer class exposes only the status and the first
 * result, so callers reach all part data by starting from getResultDto(). Almost every leaf is a
 * String, so numbers, flags and dates reach the caller as text to interpret.
 */
package com.garvolin.lib.silicon_expert;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;

/**
 * Unknown top-level keys are ignored, so a response with extra sections still binds. A key
 * declared here but absent from the JSON leaves its field null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SeApiPartDetailSeachOutput {

    /**
     * Jackson writes this private field directly because the annotation marks it as a property. No
     * setter exists, and Jackson creates the object through the implicit no-argument constructor.
     */
    @JsonProperty("Status")
    private TransactionArea status;

    /**
     * Read only through getResultDto, since the outer class declares no getter that returns this
     * wrapper itself.
     */
    @JsonProperty("Results")
    private Results results;

    public TransactionArea getStatus() {
        return this.status;
    }

    /**
     * Steps through the Results wrapper and returns element zero of its list. A missing Results
     * key, or a missing or null ResultDto, makes this throw NullPointerException, and an empty
     * list throws IndexOutOfBoundsException. Results after the first cannot be reached through
     * this class, so a response listing three parts yields only the first here.
     */
    public PartSearchResultsDTO getResultDto() {
        return this.results.resultDto.get(0);
    }

    /**
     * Transaction status block. Success is kept as text rather than a boolean, so callers compare
     * its string value, and Code and Message are likewise raw strings.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TransactionArea {

        @JsonProperty("Code")
        private String code;

        @JsonProperty("Message")
        private String message;

        @JsonProperty("Success")
        private String success;

        @JsonProperty("RequestID")
        private String requestID;
    }

    /**
     * Thin wrapper matching the JSON nesting Results.ResultDto[]. It lets Jackson descend one
     * object level before reaching the list.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Results {

        @JsonProperty("ResultDto")
        private List<PartSearchResultsDTO> resultDto;
    }

    /**
     * One part's full record, built from independent sections. Jackson sets only the sections
     * present in the JSON, so any getter here can return null, and callers must check before
     * descending.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PartSearchResultsDTO {

        @JsonProperty("RequestedComID")
        private String requestedComID;

        @JsonProperty("SummaryData")
        private SummaryDto summaryData;

        @JsonProperty("NewPartData")
        private AcquiredDto newPartData;

        @JsonProperty("ManufacturingData")
        private ManufacturingData manufacturingData;

        @JsonProperty("EnvironmentalDto")
        private EnvironmentalDto environmentalDto;

        @JsonProperty("LifeCycleData")
        private LifeCycleData lifeCycleData;

        @JsonProperty("ParametricData")
        private ParametricData parametricData;

        @JsonProperty("PackagingData")
        private PackagingData packagingData;

        @JsonProperty("PackageData")
        private PackageData packageData;

        @JsonProperty("FullCounterfeitData")
        private FullCounterfeitData fullCounterfeitData;

        @JsonProperty("ReplacementData")
        private ReplacementData replacementData;

        @JsonProperty("CrossData")
        private CrossData crossData;

        @JsonProperty("RiskData")
        private RiskData riskData;

        @JsonProperty("PricingData")
        private PricingData pricingData;

        /**
         * GidepData binds straight to a JSON array, while most other sections bind to an object
         * that wraps an array. Under Jackson's default settings, a JSON shape that differs from
         * the declared one fails the read at that key.
         */
        @JsonProperty("GidepData")
        private List<GidepData> gidepData;

        @JsonProperty("PCNData")
        private PcnData pcnData;

        /**
         * PCNDetails is an array whose elements each wrap a further PCNDto array, so detail
         * records sit two list levels deep: getPcnDetails().get(i).getPcnDetailsDto().get(j).
         */
        @JsonProperty("PCNDetails")
        private List<PcnDetails> pcnDetails;

        @JsonProperty("ChemicalData")
        private ChemicalData chemicalData;

        @JsonProperty("FranchisedInventoryData")
        private FranchisedInventoryData franchisedInventoryData;

        @JsonProperty("History")
        private HistoryDto history;

        @JsonProperty("ProductImage")
        private ImagesDto productImage;

        @JsonProperty("ECADModelsData")
        private ECADModelsData ecadModelsData;

        @JsonProperty("PriceBreaksData")
        private PriceBreaksData priceBreaksData;

        @JsonProperty("Qualifications")
        private QualificationsDto qualifications;

        @JsonProperty("CustomerData")
        private CustomerData customerData;

        @JsonProperty("DesignResourcesData")
        private DesignResourcesData designResourcesData;

        /**
         * averageInventory and partCoding use camelCase keys, unlike the PascalCase keys around
         * them. Jackson matches names case-sensitively by default, so each annotation must keep
         * the exact casing of the response.
         */
        @JsonProperty("averageInventory")
        private String averageInventory;

        @JsonProperty("partCoding")
        private PartCodingDto partCoding;
    }

    /**
     * General identification and compliance fields for the part. All are strings, including flags
     * such as RadHard or AECQualified and dates such as LastCheckDate, so no parsing or validation
     * happens at bind time.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SummaryDto {

        @JsonProperty("DataProviderID")
        private String dataProviderID;

        /**
         * Lombok derives the getter name from the field, giving getPLName here. The annotation
         * keeps the JSON key as PLName.
         */
        @JsonProperty("PLName")
        private String pLName;

        @JsonProperty("PartNumber")
        private String partNumber;

        @JsonProperty("Manufacturer")
        private String manufacturer;

        @JsonProperty("ManufacturerID")
        private String manufacturerID;

        @JsonProperty("PartDescription")
        private String partDescription;

        @JsonProperty("Datasheet")
        private String datasheet;

        @JsonProperty("OnlineSupplierDatasheetURL")
        private String onlineSupplierDatasheetURL;

        @JsonProperty("RadHard")
        private String radHard;

        @JsonProperty("DoseLevel")
        private String doseLevel;

        @JsonProperty("TaxonomyPath")
        private String taxonomyPath;

        @JsonProperty("ECCN")
        private String eccn;

        @JsonProperty("UNSPSC")
        private String unspsc;

        @JsonProperty("OtherSources")
        private String otherSources;

        @JsonProperty("LastCheckDate")
        private String lastCheckDate;

        @JsonProperty("PartMarking")
        private String partMarking;

        @JsonProperty("IntroductionDate")
        private String introductionDate;

        @JsonProperty("MilitarySpecifications")
        private String militarySpecifications;

        @JsonProperty("ESDClass")
        private String esdClass;

        @JsonProperty("ESDSourceofInformation")
        private String esdSourceofInformation;

        @JsonProperty("AuthorizedDistributors")
        private String authorizedDistributors;

        @JsonProperty("FamilyName")
        private String familyName;

        @JsonProperty("GenericName")
        private String genericName;

        @JsonProperty("AECNumber")
        private String aecNumber;

        @JsonProperty("AECQualified")
        private String aecQualified;

        @JsonProperty("Automotive")
        private String automotive;

        @JsonProperty("SupplierCageCode")
        private String supplierCageCode;

        /**
         * Lombok names this getter getEURoHS. The value is separate from the RoHS fields of
         * EnvironmentalDto, which are bound from another section of the response.
         */
        @JsonProperty("EURoHS")
        private String eURoHS;

        /**
         * RoHSVersion is also bound in EnvironmentalDto. The two values are read independently
         * from their own sections, and nothing here reconciles them.
         */
        @JsonProperty("RoHSVersion")
        private String roHSVersion;

        @JsonProperty("ScheduleB")
        private String scheduleB;

        @JsonProperty("HTSUSA")
        private String htsusa;

        @JsonProperty("PPAP")
        private String ppap;

        /**
         * The only nested object in this section. A missing CountriesOfOrigin key leaves this
         * field null, while a present key with no CountryOfOrigin array leaves the inner list
         * null, so callers check both levels.
         */
        @JsonProperty("CountriesOfOrigin")
        private CountriesOfOrigin countriesOfOrigin;

        @JsonProperty("USChinaTariffImpact")
        private String usChinaTariffImpact;
    }

    /**
     * Wrapper matching the JSON shape CountriesOfOrigin.CountryOfOrigin[]. Each element pairs a
     * Country with its Source string.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CountriesOfOrigin {

        @JsonProperty("CountryOfOrigin")
        private List<CountryOfOriginDTO> countryOfOrigin;
    }

    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CountryOfOriginDTO {

        @JsonProperty("Country")
        private String country;

        @JsonProperty("Source")
        private String source;
    }

    /**
     * Bound from the NewPartData key, not a key named after the class. It carries the original
     * ComId next to the new identifiers and manufacturer name.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AcquiredDto {

        @JsonProperty("ComId")
        private String comId;

        @JsonProperty("NewComID")
        private String newComID;

        @JsonProperty("NewManID")
        private String newManID;

        @JsonProperty("NewManName")
        private String newManName;
    }

    /**
     * Soldering and plating attributes. Temperatures, times and cycle counts are strings, so any
     * unit suffix or range in the response passes through unchanged.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ManufacturingData {

        @JsonProperty("MSL")
        private String msl;

        @JsonProperty("LeadFinishPlating")
        private String leadFinishPlating;

        @JsonProperty("TerminalBaseMaterial")
        private String terminalBaseMaterial;

        @JsonProperty("MaximumReflowTemperature")
        private String maximumReflowTemperature;

        @JsonProperty("ReflowSolderTime")
        private String reflowSolderTime;

        @JsonProperty("NumberOfReflowCycle")
        private String numberOfReflowCycle;

        @JsonProperty("Standard")
        private String standard;

        @JsonProperty("MaximumWaveTemperature")
        private String maximumWaveTemperature;

        @JsonProperty("WaveSolderTime")
        private String waveSolderTime;

        @JsonProperty("UnderPlatingMaterial")
        private String underPlatingMaterial;

        /**
         * ReflowTempSource and WaveTempSource sit beside the temperature fields above. The class
         * holds no link between them beyond their names.
         */
        @JsonProperty("ReflowTempSource")
        private String reflowTempSource;

        @JsonProperty("WaveTempSource")
        private String waveTempSource;

        @JsonProperty("UnderPlatingPorosityFree")
        private String underPlatingPorosityFree;
    }

    /**
     * Compliance section bound from the EnvironmentalDto key. Every field except ChinaRoHS is a
     * string, and ChinaRoHS is bound as a list of per-entry substance records.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class EnvironmentalDto {

        @JsonProperty("RoHSStatus")
        private String roHSStatus;

        @JsonProperty("RoHSVersion")
        private String roHSVersion;

        @JsonProperty("Source")
        private String source;

        @JsonProperty("SourceType")
        private String sourceType;

        @JsonProperty("Exemption")
        private String exemption;

        @JsonProperty("ExemptionType")
        private String exemptionType;

        @JsonProperty("ExemptionCodes")
        private String exemptionCodes;

        @JsonProperty("ExemptionExpirationDate")
        private String exemptionExpirationDate;

        @JsonProperty("RohsIdentifier")
        private String rohsIdentifier;

        @JsonProperty("LeadFree")
        private String leadFree;

        @JsonProperty("RareEarthElementInformation")
        private String rareEarthElementInformation;

        @JsonProperty("ConflictMineralStatus")
        private String conflictMineralStatus;

        @JsonProperty("ConflictMineralStatement")
        private String conflictMineralStatement;

        @JsonProperty("EICCMembership")
        private String eICCMembership;

        @JsonProperty("EICCTemplate")
        private String eICCTemplate;

        @JsonProperty("EICCTemplateVersion")
        private String eICCTemplateVersion;

        /**
         * The key is bound exactly as the annotation spells it. Renaming the field changes only
         * the Lombok getter, not the key that Jackson reads.
         */
        @JsonProperty("HalgonFree")
        private String halgonFree;

        @JsonProperty("ChinaRoHS")
        private List<ChinaRoHSDto> chinaRoHS;
    }

    /**
     * Each substance appears as a concentration string paired with a flag string. Both are kept as
     * received, so any threshold comparison is left to the caller.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ChinaRoHSDto {

        @JsonProperty("ChinaRoHSStatus")
        private String chinaRoHSStatus;

        @JsonProperty("CadmiumConcentration")
        private String cadmiumConcentration;

        @JsonProperty("CadmiumFlag")
        private String cadmiumFlag;

        @JsonProperty("ChromiumConcentration")
        private String chromiumConcentration;

        @JsonProperty("ChromiumFlag")
        private String chromiumFlag;

        @JsonProperty("LeadConcentration")
        private String leadConcentration;

        @JsonProperty("LeadFlag")
        private String leadFlag;

        @JsonProperty("MercuryConcentration")
        private String mercuryConcentration;

        @JsonProperty("MercuryFlag")
        private String mercuryFlag;

        @JsonProperty("PBBConcentration")
        private String pbbConcentration;

        @JsonProperty("PBBFlag")
        private String pbbFlag;

        @JsonProperty("PBDEConcentration")
        private String pbdeConcentration;

        @JsonProperty("PBDEFlag")
        private String pbdeFlag;

        @JsonProperty("EPUP")
        private String epup;

        @JsonProperty("ItemSubitemName")
        private String itemSubitemName;

        @JsonProperty("SourceType")
        private String sourceType;

        /**
         * CachedSource and LiveSupplierSource are separate fields beside SourceType. The response
         * decides which of them is filled, not this class.
         */
        @JsonProperty("CachedSource")
        private String cachedSource;

        @JsonProperty("LiveSupplierSource")
        private String liveSupplierSource;
    }

    /**
     * Lifecycle section. The estimated years to EOL arrive as three separate strings, a point
     * value plus a minimum and a maximum, and none is checked against the others.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class LifeCycleData {

        @JsonProperty("PartStatus")
        private String partStatus;

        @JsonProperty("LTBDate")
        private String ltbDate;

        @JsonProperty("Source")
        private String source;

        @JsonProperty("EstimatedYearsToEOL")
        private String estimatedYearsToEOL;

        @JsonProperty("EstimatedEOLDate")
        private String estimatedEOLDate;

        @JsonProperty("PartLifecycleStage")
        private String partLifecycleStage;

        @JsonProperty("MinimumEstimatedYearsToEOL")
        private String minimumEstimatedYearsToEOL;

        @JsonProperty("MaximumEstimatedYearsToEOL")
        private String maximumEstimatedYearsToEOL;

        @JsonProperty("LifeCycleRiskGrade")
        private String lifeCycleRiskGrade;

        @JsonProperty("OverallRisk")
        private String overallRisk;

        @JsonProperty("PartCounterfeitReports")
        private String partCounterfeitReports;

        @JsonProperty("PartLifecycleCode")
        private String partLifecycleCode;
    }

    /**
     * Wrapper for the Features array. A part with no parametric data leaves either this object or
     * its list null.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ParametricData {

        @JsonProperty("Features")
        private List<ParametricFeature> features;
    }

    /**
     * A single named parameter. FeatureValueDetails carries a list of structured entries beside
     * the flat FeatureValue and FeatureUnit strings.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ParametricFeature {

        @JsonProperty("FeatureName")
        private String featureName;

        @JsonProperty("FeatureValue")
        private String featureValue;

        @JsonProperty("FeatureUnit")
        private String featureUnit;

        @JsonProperty("FeatureID")
        private String featureID;

        @JsonProperty("FeatureValueDetails")
        private List<FeatureValueDTO> featureValueDetails;
    }

    /**
     * Keys here are lowercase camelCase, unlike the PascalCase keys of the parent. Under Jackson's
     * default case-sensitive matching, a differently cased key would be dropped by ignoreUnknown
     * rather than bound.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FeatureValueDTO {

        @JsonProperty("fetValue")
        private String fetValue;

        @JsonProperty("value")
        private String value;

        @JsonProperty("sign")
        private String sign;

        @JsonProperty("unit")
        private String unit;

        /**
         * multiplier and multiplierValue are both strings. The class performs no arithmetic
         * combining them with value.
         */
        @JsonProperty("multiplier")
        private String multiplier;

        @JsonProperty("multiplierValue")
        private String multiplierValue;

        @JsonProperty("partsCount")
        private String partsCount;
    }

    /**
     * Tape-and-reel packaging attributes, all strings. Dimension strings are not normalised to any
     * unit here.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PackagingData {

        @JsonProperty("PackagingSuffix")
        private String packagingSuffix;

        @JsonProperty("Packaging")
        private String packaging;

        @JsonProperty("QuantityOfPackaging")
        private String quantityOfPackaging;

        @JsonProperty("ReelDiameter")
        private String reelDiameter;

        @JsonProperty("ReelWidth")
        private String reelWidth;

        @JsonProperty("TapePitch")
        private String tapePitch;

        @JsonProperty("TapeWidth")
        private String tapeWidth;

        @JsonProperty("FeedHolePitch")
        private String feedHolePitch;

        @JsonProperty("HoleCenterToComponentCenter")
        private String holeCenterToComponentCenter;

        @JsonProperty("LeadClinchHeight")
        private String leadClinchHeight;

        @JsonProperty("ComponentOrientation")
        private String componentOrientation;

        @JsonProperty("PackagingDocument")
        private String packagingDocument;

        @JsonProperty("TapeMaterial")
        private String tapeMaterial;

        @JsonProperty("TapeType")
        private String tapeType;
    }

    /**
     * Physical package description. PinCount, the dimensions and the weight are strings, so a
     * caller that needs numbers must parse them and handle text that is not numeric.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PackageData {

        @JsonProperty("SupplierPackage")
        private String supplierPackage;

        @JsonProperty("PinCount")
        private String pinCount;

        @JsonProperty("PCB")
        private String pcb;

        @JsonProperty("Tab")
        private String tab;

        @JsonProperty("PackageDiameter")
        private String packageDiameter;

        @JsonProperty("Mounting")
        private String mounting;

        @JsonProperty("PackageLength")
        private String packageLength;

        @JsonProperty("PackageWidth")
        private String packageWidth;

        @JsonProperty("PackageHeight")
        private String packageHeight;

        @JsonProperty("PackageDescription")
        private String packageDescription;

        @JsonProperty("PackageMaterial")
        private String packageMaterial;

        @JsonProperty("StandardPackageName")
        private String standardPackageName;

        @JsonProperty("SeatedPlaneHeight")
        private String seatedPlaneHeight;

        @JsonProperty("PinPitch")
        private String pinPitch;

        @JsonProperty("Jedec")
        private String jedec;

        @JsonProperty("PackageOutline")
        private String packageOutline;

        @JsonProperty("PackageCase")
        private String packageCase;

        @JsonProperty("LeadShape")
        private String leadShape;

        @JsonProperty("BasicPackageType")
        private String basicPackageType;

        @JsonProperty("PackageWeight")
        private String packageWeight;

        @JsonProperty("MinimumSeatedPlaneHeight")
        private String minimumSeatedPlaneHeight;
    }

    /**
     * Each report list comes with its own count string, for the part number, the manufacturer and
     * Pl. Counts and lists are bound independently, so a count is not guaranteed to equal the size
     * of its list.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FullCounterfeitData {

        @JsonProperty("CounterfeitOverallRisk")
        private String counterfeitOverallRisk;

        @JsonProperty("PartNumCounterfeitReportsCount")
        private String partNumCounterfeitReportsCount;

        @JsonProperty("PartNumCounterfeitReports")
        private List<CounterFitDto> partNumCounterfeitReports;

        @JsonProperty("ManCounterfeitReportsCount")
        private String manCounterfeitReportsCount;

        @JsonProperty("ManCounterfeitReports")
        private List<CounterFitDto> manCounterfeitReports;

        @JsonProperty("PlCounterfeitReportsCount")
        private String plCounterfeitReportsCount;

        @JsonProperty("PlCounterfeitReports")
        private List<CounterFitDto> plCounterfeitReports;

        @JsonProperty("CurrentLifecycleStatus")
        private String currentLifecycleStatus;

        @JsonProperty("TimeSinceMarketIntroduction")
        private String timeSinceMarketIntroduction;

        @JsonProperty("AuthorizedDistributorswithStockCount")
        private String authorizedDistributorswithStockCount;

        /**
         * Each element is a MonDistDto carrying a Date with AvgQuantity and Inventory strings.
         */
        @JsonProperty("AuthorizedDistributorswithStockReports")
        private List<MonDistDto> authorizedDistributorswithStockReports;

        @JsonProperty("HistoricalShortagesInventoryReported")
        private String historicalShortagesInventoryReported;

        @JsonProperty("IsPopularPart")
        private String isPopularPart;
    }

    /**
     * Shared element type for all three counterfeit report lists above, so a change to its fields
     * affects every one of them.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CounterFitDto {

        @JsonProperty("MPN")
        private String mpn;

        @JsonProperty("Supplier")
        private String supplier;

        @JsonProperty("NotificationDate")
        private String notificationDate;

        @JsonProperty("CounterfitMethods")
        private String counterfitMethods;

        @JsonProperty("Description")
        private String description;

        @JsonProperty("Source")
        private String source;
    }

    /**
     * Element type of AuthorizedDistributorswithStockReports. Quantities and dates stay as text.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class MonDistDto {

        @JsonProperty("Date")
        private String date;

        @JsonProperty("AvgQuantity")
        private String avgQuantity;

        @JsonProperty("Inventory")
        private String inventory;
    }

    /**
     * Wrapper for ReplacementDto entries. Each entry points at another part by ComId and part
     * number and labels the relation with ReplacementType.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ReplacementData {

        @JsonProperty("ReplacementDto")
        private List<ReplacementDto> replacementDto;
    }

    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ReplacementDto {

        @JsonProperty("ReplacementComId")
        private String replacementComId;

        @JsonProperty("ReplacementPartNumber")
        private String replacementPartNumber;

        @JsonProperty("ReplacementType")
        private String replacementType;
    }

    /**
     * Same wrapper-and-list pattern as ReplacementData, with a manufacturer and a free-text
     * Comment added to each cross.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CrossData {

        @JsonProperty("CrossDto")
        private List<CrossDto> crossDto;
    }

    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CrossDto {

        @JsonProperty("CrossComId")
        private String crossComId;

        @JsonProperty("CrossPartNumber")
        private String crossPartNumber;

        @JsonProperty("CrossManufacturer")
        private String crossManufacturer;

        @JsonProperty("CrossType")
        private String crossType;

        @JsonProperty("Comment")
        private String comment;
    }

    /**
     * Risk summary strings. Grades and years are text, so PredictedObsolescenceYear must be parsed
     * before any date comparison.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RiskData {

        @JsonProperty("RohsRisk")
        private String rohsRisk;

        @JsonProperty("MultiSourcingRisk")
        private String multiSourcingRisk;

        @JsonProperty("InventoryRisk")
        private String inventoryRisk;

        @JsonProperty("LifecycleRisk")
        private String lifecycleRisk;

        @JsonProperty("PredictedObsolescenceYear")
        private String predictedObsolescenceYear;

        @JsonProperty("LifecycleStage")
        private String lifecycleStage;

        @JsonProperty("YearsEOL")
        private String yearsEOL;

        @JsonProperty("NumberOfDistributors")
        private String numberOfDistributors;

        @JsonProperty("NumberOfOtherSources")
        private String numberOfOtherSources;

        @JsonProperty("CrossesPartCategory")
        private String crossesPartCategory;

        @JsonProperty("SEGrade")
        private String seGrade;

        @JsonProperty("LastUpdateDate")
        private String lastUpdateDate;

        @JsonProperty("YeolComment")
        private String yeolComment;
    }

    /**
     * Price and lead-time summary, all held as text.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PricingData {

        @JsonProperty("MinimumPrice")
        private String minimumPrice;

        @JsonProperty("AveragePrice")
        private String averagePrice;

        @JsonProperty("MinLeadtime")
        private String minLeadtime;

        /**
         * Bound from the key Maxleadtime, while the field is maxLeadtime. The annotation alone
         * decides the key, and Lombok names the getter getMaxLeadtime.
         */
        @JsonProperty("Maxleadtime")
        private String maxLeadtime;

        @JsonProperty("LastUpdatedate")
        private String lastUpdatedate;
    }

    /**
     * Elements of the GidepData array, bound with no wrapper object, unlike PCNData or CrossData.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class GidepData {

        @JsonProperty("TypeOfChange")
        private String typeOfChange;

        @JsonProperty("GIDEPDescription")
        private String gidepDescription;

        @JsonProperty("NotificationDate")
        private String notificationDate;

        @JsonProperty("DocumentNumber")
        private String documentNumber;
    }

    /**
     * Wraps the PCNDto array of summary records. The same PCNDto key under PCNDetails binds to
     * PcnDetailsDto instead, so the element type depends on which parent section is being read.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PcnData {

        @JsonProperty("PCNDto")
        private List<PcnDto> pcnDto;
    }

    /**
     * Summary of the latest change and end-of-life notices, each given as number, date and source
     * strings.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PcnDto {

        @JsonProperty("LastPCNNumber")
        private String lastPCNNumber;

        @JsonProperty("LastPCNDate")
        private String lastPCNDate;

        @JsonProperty("LastPCNTypeOfChange")
        private String lastPCNTypeOfChange;

        @JsonProperty("LastPCNSource")
        private String lastPCNSource;

        @JsonProperty("LastTimeBuyDate")
        private String lastTimeBuyDate;

        @JsonProperty("LastShipDate")
        private String lastShipDate;

        @JsonProperty("LastEOLNumber")
        private String lastEOLNumber;

        @JsonProperty("LastEOLDate")
        private String lastEOLDate;

        @JsonProperty("LastEOLSource")
        private String lastEOLSource;
    }

    /**
     * Element of the PCNDetails array. Its field name differs from the PCNDto key it is bound
     * from, so the Lombok getter is getPcnDetailsDto.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PcnDetails {

        @JsonProperty("PCNDto")
        private List<PcnDetailsDto> pcnDetailsDto;
    }

    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PcnDetailsDto {

        @JsonProperty("PCNNumber")
        private String pcnNumber;

        @JsonProperty("TypeOfChange")
        private String typeOfChange;

        @JsonProperty("DescriptionOfChange")
        private String descriptionOfChange;

        @JsonProperty("PcnSource")
        private String pcnSource;

        @JsonProperty("NotificationDate")
        private String notificationDate;

        @JsonProperty("EffectiveDate")
        private String effectiveDate;

        @JsonProperty("LastTimeBuyDate")
        private String lastTimeBuyDate;

        @JsonProperty("LastShipDate")
        private String lastShipDate;
    }


    /**
     * Wrapper for the ChemicalDto array of substance rows.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ChemicalData {

        @JsonProperty("ChemicalDto")
        private List<ChemicalDto> chemicalDto;
    }

    /**
     * One substance row within a material and location. Masses and PPM are strings, and
     * TotalMassInGram and TotalMassSummationInGram are kept side by side with no consistency
     * check.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ChemicalDto {

        @JsonProperty("TotalMassInGram")
        private String totalMassInGram;

        @JsonProperty("TotalMassSummationInGram")
        private String totalMassSummationInGram;

        @JsonProperty("LocationName")
        private String locationName;

        @JsonProperty("HomogenousMaterial")
        private String homogenousMaterial;

        @JsonProperty("HomogenousMaterialMass")
        private String homogenousMaterialMass;

        @JsonProperty("SubstanceIdentification")
        private String substanceIdentification;

        @JsonProperty("NormalizedSubstance")
        private String normalizedSubstance;

        @JsonProperty("SubstanceMass")
        private String substanceMass;

        @JsonProperty("PPM")
        private String ppm;

        @JsonProperty("CASNumber")
        private String casNumber;

        @JsonProperty("MDSURL")
        private String mdsUrl;

        @JsonProperty("ItemSubItem")
        private String itemSubItem;
    }

    /**
     * Wrapper for per-distributor inventory rows.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FranchisedInventoryData {

        @JsonProperty("FranchisedInventoryDto")
        private List<FranchisedInventoryDto> franchisedInventoryDto;
    }

    /**
     * Quantity is text for each distributor, so a total across distributors requires parsing each
     * row first.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FranchisedInventoryDto {

        @JsonProperty("Distributor")
        private String distributor;

        @JsonProperty("Quantity")
        private String quantity;

        @JsonProperty("BuyNowLink")
        private String buyNowLink;
    }

    /**
     * Two independent history arrays. The Datasheet key here holds a list of dated URLs, distinct
     * from the single Datasheet string in SummaryDto.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class HistoryDto {

        @JsonProperty("Datasheet")
        private List<DatasheetHistoryDto> datasheet;

        @JsonProperty("Lifecycle")
        private List<LifecycleHistoryDto> lifecycle;
    }

    /**
     * The keys date and url are lowercase and must match exactly, unlike the capitalised Date of
     * LifecycleHistoryDto.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DatasheetHistoryDto {

        @JsonProperty("date")
        private String date;

        @JsonProperty("url")
        private String url;
    }

    /**
     * One lifecycle change record with its reason and source. Part number and manufacturer name
     * are repeated in every record.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class LifecycleHistoryDto {

        @JsonProperty("Date")
        private String date;

        @JsonProperty("Lifecycle")
        private String lifecycle;

        @JsonProperty("PartNumber")
        private String partNumber;

        @JsonProperty("ManufacturerName")
        private String manufacturerName;

        @JsonProperty("ReasonOfChange")
        private String reasonOfChange;

        @JsonProperty("SourceName")
        private String sourceName;

        @JsonProperty("SourceURL")
        private String sourceURL;
    }

    /**
     * Two image references held as strings, one small and one large.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ImagesDto {

        @JsonProperty("ProductImageSmall")
        private String productImageSmall;

        @JsonProperty("ProductImageLarge")
        private String productImageLarge;
    }

    /**
     * Wrapper whose list elements carry only an ECADURL string.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ECADModelsData {

        @JsonProperty("ECADModelsDto")
        private List<ECADModelsDto> ecadModelsDto;
    }

    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ECADModelsDto {

        @JsonProperty("ECADURL")
        private String ecadUrl;
    }

    /**
     * Wrapper for the price-break rows.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PriceBreaksData {

        @JsonProperty("PriceBreaksDto")
        private List<PriceBreakDto> priceBreaksDto;
    }

    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PriceBreakDto {

        /**
         * The key PriceBreaK ends in a capital K, and only that exact spelling binds under
         * Jackson's default matching. Lombok still names the getter getPriceBreak.
         */
        @JsonProperty("PriceBreaK")
        private String priceBreak;

        @JsonProperty("AveragePrice")
        private String averagePrice;

        @JsonProperty("MinPrice")
        private String minPrice;
    }

    /**
     * Four of the lists are typed as Object, so Jackson's untyped binding fills them with maps,
     * lists, strings or numbers as the JSON gives. Only AgencyApprovals and Reliability bind to
     * declared classes.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class QualificationsDto {

        @JsonProperty("EnergyEfficiency")
        private List<Object> energyEfficiency;

        @JsonProperty("EuropeanSpaceComponentsCoordination")
        private List<Object> europeanSpaceComponentsCoordination;

        @JsonProperty("CECCQualification")
        private List<Object> ceccQualification;

        @JsonProperty("ESDQualification")
        private List<Object> esdQualification;

        @JsonProperty("AgencyApprovals")
        private List<AgencyApprovalsDto> agencyApprovals;

        @JsonProperty("Reliability")
        private List<ReliabilityDto> reliability;
    }

    /**
     * Each approval holds a further Agency list, so agencies sit two arrays deep:
     * getAgencyApprovals().get(i).getAgency().get(j).
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AgencyApprovalsDto {

        @JsonProperty("Agency")
        private List<AgencyDto> agency;
    }

    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AgencyDto {

        /**
         * Bound from the key Agnecy as the annotation spells it. The field, and so the Lombok
         * getter getAgnecy, follow the same spelling.
         */
        @JsonProperty("Agnecy")
        private String agnecy;

        @JsonProperty("Standard")
        private String standard;

        @JsonProperty("StandardDetails")
        private String standardDetails;

        @JsonProperty("FileNumber")
        private String fileNumber;

        @JsonProperty("CertificationDocument")
        private String certificationDocument;
    }

    /**
     * FIT and MTBF details each nest twice: a list of FitDetails, each holding a FitDetail list,
     * and the same for MTBF. One SourceOfInformation string covers the whole entry.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ReliabilityDto {

        @JsonProperty("FitDetails")
        private List<FitDetails> fitDetails;

        @JsonProperty("MTBFDetails")
        private List<MTBFDetails> mtbfDetails;

        @JsonProperty("SourceOfInformation")
        private String sourceOfInformation;
    }

    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FitDetails {

        @JsonProperty("FitDetail")
        private List<FitDetail> fitDetail;
    }

    /**
     * A FIT value together with the condition it was stated under, as name and value strings.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FitDetail {

        @JsonProperty("FIT")
        private String fit;

        @JsonProperty("ConditionName")
        private String conditionName;

        @JsonProperty("ConditionValue")
        private String conditionValue;
    }

    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class MTBFDetails {

        @JsonProperty("MTBFDetail")
        private List<MTBFDetail> mtbfDetail;
    }

    /**
     * Same shape as FitDetail, with an MTBF value in place of FIT.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class MTBFDetail {

        @JsonProperty("MTBF")
        private String mtbf;

        @JsonProperty("ConditionName")
        private String conditionName;

        @JsonProperty("ConditionValue")
        private String conditionValue;
    }

    /**
     * Wrapper for the CPNs array, whose elements pair a CPN with an MPN and a supplier.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CustomerData {

        @JsonProperty("CPNs")
        private List<CpnDto> cpns;
    }

    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CpnDto {

        @JsonProperty("CPN")
        private String cpn;

        @JsonProperty("MPN")
        private String mpn;

        @JsonProperty("Supplier")
        private String supplier;

        /**
         * The key contains an underscore, while its element class uses the lowercase camelCase
         * keys featureName and featureValue. Both casings must match the response exactly.
         */
        @JsonProperty("ACL_Features")
        private List<AclFeature> aclFeatures;
    }

    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AclFeature {

        @JsonProperty("featureName")
        private String featureName;

        @JsonProperty("featureValue")
        private String featureValue;
    }

    /**
     * PinOutData nests three array levels, PinOutData then PinOuts then PinOut, so reaching one
     * pin symbol takes three indexes. RefDesignData holds untyped content.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DesignResourcesData {

        @JsonProperty("PinOutData")
        private List<PinOutData> pinOutData;

        @JsonProperty("RefDesignData")
        private List<RefDesignData> refDesignData;
    }

    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PinOutData {

        @JsonProperty("PinOutDataSource")
        private String pinOutDataSource;

        @JsonProperty("PinOuts")
        private List<PinOuts> pinOuts;
    }

    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PinOuts {

        @JsonProperty("PinOut")
        private List<PinOut> pinOut;
    }

    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PinOut {

        @JsonProperty("DsPinSymbol")
        private String dsPinSymbol;

        @JsonProperty("PinNumber")
        private String pinNumber;
    }

    /**
     * RefDesign elements are untyped Object values, which Jackson's default untyped handling binds
     * as maps, lists or scalars.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RefDesignData {

        @JsonProperty("RefDesign")
        private List<Object> refDesign;
    }

    /**
     * Read from the camelCase partCoding key. Its Segments list pairs a TBName with a FeatureName
     * in each segment.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PartCodingDto {

        @JsonProperty("Segments")
        private List<PassivePartCodingSegmentDTO> segments;
    }

    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PassivePartCodingSegmentDTO {

        @JsonProperty("TBName")
        private String tbName;

        @JsonProperty("FeatureName")
        private String featureName;
    }
}
