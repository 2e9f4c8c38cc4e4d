/*
 * Validates and splits strings in one part-number scheme: two capital letters and six digits,
 * optionally followed by a three-character revision of one letter and two digits. The is- checks
 * run an anchored pattern through containsMatchingLine. The startsWith- checks use String.matches
 * with a trailing .*, so any extra text must stay on the same line as the code. getRevisionType
 * tries its patterns in a fixed order and falls back to INVALID, and isValidRev builds on it. The
 * other static helpers cut codes to length, split multi-line revision text and format new numbers,
 * and no state is kept between calls.
 */
package com.garvolin.lib.tln_part_number;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TlnPartNumber{
    private static final String TLN_PART_NUMBER_REGEX = "^[A-Z]{2}[0-9]{6}";
    private static final String TLN_PART_NUMBER_REGEX_SINGLE = "^[A-Z]{2}[0-9]{6}$";                                                       // e.g. XY123456
    private static final String TLN_PART_NUMBER_REGEX_STARTS_WITH = "^[A-Z]{2}[0-9]{6}.*";    
    private static final String TLN_BOM_PART_NUMBER_AND_REV_REGEX = "^(AS|ME|EN|LB|MG|PB|TP|SI|IF|HS|AT|GP|CP)[0-9]{6}[A-Z]{1}[0-9]{2}";
    private static final String TLN_BOM_PART_NUMBER_AND_REV_REGEX_SINGLE = "^(AS|ME|EN|LB|MG|PB|TP|SI|IF|HS|AT|GP|CP)[0-9]{6}[A-Z]{1}[0-9]{2}$";
    private static final String TLN_BOM_PART_NUMBER_AND_REV_REGEX_START_WITH = "^(AS|ME|EN|LB|MG|PB|TP|SI|IF|HS|AT|GP|CP)[0-9]{6}[A-Z]{1}[0-9]{2}.*";
    private static final String TLN_PART_NUMBER_AND_REV_REGEX = "^[A-Z]{2}[0-9]{6}[A-Z]{1}[0-9]{2}";                                       // e.g. XY123456A01
    private static final String TLN_PART_NUMBER_AND_REV_REGEX_SINGLE = "^[A-Z]{2}[0-9]{6}[A-Z]{1}[0-9]{2}$";
    private static final String TLN_PART_NUMBER_AND_REV_REGEX_STARTS_WITH = "^[A-Z]{2}[0-9]{6}[A-Z]{1}[0-9]{2}.*";
    private static final String TLN_REV_REGEX_SINGLE = "^[A-Z]{1}[0-9]{2}$";                                                            // e.g. A01
    private static final String TLN_REV_WITH_SUPPLIER_SUB_REGEX_SINGLE = "^[A-Z]{1}[0-9]{2}_[A-Z-]_(?:Click|Axis|Huangyu|Hexin)$";       // e.g. A01_P_Click
    /**
     * Same as the single-line supplier pattern but with (?m), so ^ and $ match at every line break
     * and find() succeeds if any one line of a multi-line value has this form.
     */
    private static final String TLN_REV_WITH_SUPPLIER_SUB_REGEX_MULTI_LINE = "(?m)^[A-Z]{1}[0-9]{2}_[A-Z-]_(?:Click|Axis|Huangyu|Hexin)$";
    private static final String TLN_REV_WITH_SUPPLIER_REGEX_SINGLE = "^[A-Z]{1}[0-9]{2}_(?:Click|Axis|Huangyu|Hexin)$";                   // e.g. A01_Click
    private static final String TLN_REV_WITH_SUPPLIER_REGEX_MULTI_LINE = "(?m)^[A-Z]{1}[0-9]{2}_(?:Click|Axis|Huangyu|Hexin)$";
    private static final String TLN_REV_GENERIC_CUSTOM_DRAWING_PART_REGEX = "^\u25A1\u25A1\u25A1$";                                     // □□□
    public static final int TLN_PART_NUMBER_LEN = 8;
    public static final int TLN_REV_LEN = 3;
    public static final int TLN_REV_WITH_SUPPLIER_SUB_LEN = 5;
    /**
     * 8 + 3 = 11, the length of a code with revision such as XY123456A01.
     */
    public static final int TLN_PART_NUMBER_AND_REV_LEN = TLN_PART_NUMBER_LEN + TLN_REV_LEN;
    /**
     * Result categories of getRevisionType; INVALID is its default, and TBD marks text that starts
     * with those three letters in any case.
     */
    public enum REVISION_TYPE {
        SINGLE,
        SINGLE_WITH_SUPPLIER_REV_AND_NAME,
        MULTI_WITH_SUPPLIER_REV_AND_NAME,
        SINGLE_WITH_SUPPLIER_NAME,
        MULTI_WITH_SUPPLIER_NAME,
        GENERIC_CUSTOM_DRAWING_PART,
        TBD,
        INVALID,
    };

    /** checkers*/
    public static boolean isValidPartNumber(String number){return containsMatchingLine(number, TLN_PART_NUMBER_REGEX_SINGLE);};
    /**
     * String.matches needs the whole input to match and .* stops at line terminators, so
     * 'XY123456-X' passes but 'XY123456\nX' does not.
     */
    public static boolean startsWithValidPartNumber(String number){return number.matches(TLN_PART_NUMBER_REGEX_STARTS_WITH);}
    /**
     * Only the prefixes listed in the BOM pattern are accepted, e.g. AS123456A01 passes while
     * XY123456A01 fails.
     */
    public static boolean isValidBomPartNumberAndRev(String code){return containsMatchingLine(code, TLN_BOM_PART_NUMBER_AND_REV_REGEX_SINGLE);}
    public static boolean startsWithValidBomPartNumberAnRev(String code){return code.matches(TLN_BOM_PART_NUMBER_AND_REV_REGEX_START_WITH);}
    public static boolean isValidPartNumberAndRev(String code) { return containsMatchingLine(code, TLN_PART_NUMBER_AND_REV_REGEX_SINGLE); }
    public static boolean startsWithValidPartNumberAndRev(String code) { return code.matches(TLN_PART_NUMBER_AND_REV_REGEX_STARTS_WITH); }
    /**
     * Whole-string match: exactly three of the square characters with nothing around them.
     */
    public static boolean isGenericCustomDrawingPartRevision(String revision) { return revision.matches(TLN_REV_GENERIC_CUSTOM_DRAWING_PART_REGEX); }
    /**
     * TBD counts as valid here, as does any multi-line value that has one supplier-tagged line.
     */
    public static boolean isValidRev(String rev) {return getRevisionType(rev) != REVISION_TYPE.INVALID;}
    public static REVISION_TYPE getRevisionType(String rev)
    {
        REVISION_TYPE retVal = REVISION_TYPE.INVALID;
        // The single-line patterns have no (?m) flag, so they match only when the whole value is
        // one line. Each is tried before its multi-line twin because a one-line value would match
        // both. E.g. 'A01_P_Click' gives SINGLE_WITH_SUPPLIER_REV_AND_NAME and 'A01\nB02_P_Click'
        // gives MULTI_WITH_SUPPLIER_REV_AND_NAME, while a plain 'A01\nB02' matches none and stays
        // INVALID.
        if(containsMatchingLine(rev, TLN_REV_REGEX_SINGLE))
            retVal = REVISION_TYPE.SINGLE;
        else if(containsMatchingLine(rev, TLN_REV_WITH_SUPPLIER_SUB_REGEX_SINGLE))
            retVal = REVISION_TYPE.SINGLE_WITH_SUPPLIER_REV_AND_NAME;
        else if(containsMatchingLine(rev, TLN_REV_WITH_SUPPLIER_SUB_REGEX_MULTI_LINE))
            retVal = REVISION_TYPE.MULTI_WITH_SUPPLIER_REV_AND_NAME;
        else if(containsMatchingLine(rev, TLN_REV_WITH_SUPPLIER_REGEX_SINGLE))
            retVal = REVISION_TYPE.SINGLE_WITH_SUPPLIER_NAME;
        else if(containsMatchingLine(rev, TLN_REV_WITH_SUPPLIER_REGEX_MULTI_LINE))
            retVal = REVISION_TYPE.MULTI_WITH_SUPPLIER_NAME;
        else if(containsMatchingLine(rev, TLN_REV_GENERIC_CUSTOM_DRAWING_PART_REGEX))
            retVal = REVISION_TYPE.GENERIC_CUSTOM_DRAWING_PART; 
        else if(rev.toUpperCase().startsWith("TBD"))
            retVal = REVISION_TYPE.TBD; 
        return retVal;
    }   
    
    /** fetchers & custom checker */
    public static String trimPartNumberOnly(String code)
    {
        // Codes of eight characters or fewer come back untouched; longer ones keep their first
        // eight characters without any validation, e.g. 'XY123456A01' becomes 'XY123456'.
        if(code.length() <= TLN_PART_NUMBER_LEN)
            return code;
            
        return code.substring(0, TLN_PART_NUMBER_LEN);
    }

    public static String[] getRevisionsList(String str) {
        List<String> revisions = new ArrayList<>();

        // Splits on LF or CRLF; String.split drops trailing empty lines, and an empty input still
        // yields one empty element.
        String[] lines = str.split("\\r?\\n");
        for (String line : lines) {
            revisions.add(line);
        }
        return revisions.toArray(new String[0]);
    }

    public static String[] getRevisionsListWithoutSupplierInfo(String str) {
        List<String> revisions = new ArrayList<>();

        String[] lines = str.split("\\r?\\n");
        for (String line : lines) {
            // Lines shorter than a revision are skipped, and longer ones keep their first three
            // characters, e.g. 'A01_P_Click' becomes 'A01'.
            if(line.length() >= TLN_REV_LEN)
            {
                String revision = line.substring(0,TLN_REV_LEN);
                revisions.add(revision);
            }
            
        }
        return revisions.toArray(new String[0]);
    }

    public static String getPartNumber(String prefix, int number) {
        // %06d zero-pads to six digits, so ('xy', 42) gives 'XY000042'; numbers above 999999
        // produce more digits and would fail isValidPartNumber.
        return String.format("%s%06d", prefix.toUpperCase(), number);
    }   

    /**
     * The pattern is compiled on every call, and find() looks anywhere in the input, so only the
     * anchors and the (?m) flag in the given regex decide whether the whole value or any single
     * line must match.
     */
    private static boolean containsMatchingLine(String input, String multilineRegex) {
        Pattern pattern = Pattern.compile(multilineRegex);
        Matcher matcher = pattern.matcher(input);
        
        return matcher.find(); // Finds the next match and returns true if found, false otherwise
    }
}
