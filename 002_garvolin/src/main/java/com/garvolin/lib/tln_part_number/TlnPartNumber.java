/*
 * Holds regex patterns and lengths for part numbers and revisions. A part number is two uppercase
 * letters and six digits (8 characters), and a revision is one letter and two digits (3). The
 * supplier variant adds an underscore and a letter (5), and part plus revision, such as
 * AB123456C01, is 11. The plain patterns anchor only the start. The START_WITH variants add .* so
 * that a whole-string match accepts trailing text.
 */
package com.garvolin.lib.tln_part_number;

public class TlnPartNumber {
    public static final String TLN_PART_NUMBER_MATCH_REGEX = "^[A-Z]{2}[0-9]{6}";
    public static final String TLN_PART_NUMBER_AND_REV_MATCH_REGEX = "^[A-Z]{2}[0-9]{6}[A-Z]{1}[0-9]{2}";
    public static final String TLN_REV_MATCH_REGEX = "^[A-Z]{1}[0-9]{2}";
    public static final String TLN_REV_WITH_SUPPLIER_SUB_MATCH_REGEX = "^[A-Z]{1}[0-9]{2}_[A-Z]";

    public static final String TLN_PART_NUMBER_MATCH_REGEX_START_WITH = "^[A-Z]{2}[0-9]{6}.*";
    public static final String TLN_PART_NUMBER_AND_REV_MATCH_REGEX_START_WITH = "^[A-Z]{2}[0-9]{6}[A-Z]{1}[0-9]{2}.*";
    public static final String TLN_REV_MATCH_REGEX_START_WITH = "^[A-Z]{1}[0-9]{2}.*";

    public static final int TLN_PART_NUMBER_LEN = 8;
    public static final int TLN_REV_LEN = 3;
    public static final int TLN_REV_WITH_SUPPLIER_SUB_LEN = 5;
    public static final int TLN_PART_NUMBER_AND_REV_LEN = 11;
}
