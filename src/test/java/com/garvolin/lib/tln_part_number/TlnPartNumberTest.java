/*
 * Checks the static rules in TlnPartNumber for bare part numbers (as the cases show, two
 * upper-case letters and six digits), part numbers with a revision, BOM part numbers, building a
 * number from a prefix and a count, and revision strings that carry supplier fields.
 */
package com.garvolin.lib.tln_part_number;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvolin.lib.tln_part_number.TlnPartNumber.REVISION_TYPE;

import org.junit.jupiter.api.Test;

class TlnPartNumberTest {

    @Test
    void partNumbersAndRevisions() {
        assertTrue(TlnPartNumber.isValidPartNumber("XY123456"));
        // Each invalid case breaks one rule: lower-case letters, five digits, seven digits, and a
        // digit in the second place.
        for (String invalid : new String[] {"xy123456", "XY12345", "XY1234567", "X1123456"})
            assertFalse(TlnPartNumber.isValidPartNumber(invalid), invalid);

        assertTrue(TlnPartNumber.isValidPartNumberAndRev("XY123456A01"));
        // A revision is a letter followed by two digits, so A1 fails where A01 passes.
        assertFalse(TlnPartNumber.isValidPartNumberAndRev("XY123456A1"));
        assertTrue(TlnPartNumber.isValidBomPartNumberAndRev("AS123456B02"));
        // The shape is the same as the line above, but AS passes and XY fails, so the BOM check
        // also limits the prefix.
        assertFalse(TlnPartNumber.isValidBomPartNumberAndRev("XY123456B02"));
        assertEquals("XY123456", TlnPartNumber.trimPartNumberOnly("XY123456A01"));
        // The prefix is upper-cased and the number is zero-padded to six digits: me and 42 give
        // ME000042.
        assertEquals("ME000042", TlnPartNumber.getPartNumber("me", 42));

        assertEquals(REVISION_TYPE.SINGLE, TlnPartNumber.getRevisionType("A01"));
        assertEquals(REVISION_TYPE.SINGLE_WITH_SUPPLIER_REV_AND_NAME, TlnPartNumber.getRevisionType("A01_P_Click"));
        // Two revisions on separate lines make the type MULTI.
        assertEquals(REVISION_TYPE.MULTI_WITH_SUPPLIER_REV_AND_NAME, TlnPartNumber.getRevisionType("A01_P_Click\nB02_Q_Hexin"));
        assertEquals(REVISION_TYPE.SINGLE_WITH_SUPPLIER_NAME, TlnPartNumber.getRevisionType("A01_Axis"));
        assertEquals(REVISION_TYPE.TBD, TlnPartNumber.getRevisionType("tbd"));
        // A01_P_Other fails while A01_P_Click passes, so only some supplier names are accepted,
        // and an empty string, a digit before the letter and a single digit all fail too.
        for (String invalid : new String[] {"", "1A", "A1", "A01_P_Other"})
            assertFalse(TlnPartNumber.isValidRev(invalid), invalid);

        // Both \r\n and \n end a line, the trailing newline adds no empty entry, and the supplier
        // suffixes are dropped.
        assertArrayEquals(new String[] {"A01", "B02"}, TlnPartNumber.getRevisionsListWithoutSupplierInfo("A01_P_Click\r\nB02_Q_Hexin\n"));
    }
}
