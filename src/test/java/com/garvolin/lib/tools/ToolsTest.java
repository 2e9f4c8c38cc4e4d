/*
 * Runs the NtcCalculator and JenkinsHashCalculator mains and checks lines of their printed output,
 * captured by swapping System.out for an in-memory buffer.
 */
package com.garvolin.lib.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class ToolsTest {

    /**
     * System.out is restored in finally even if main throws, so later tests print normally, and
     * both the PrintStream and the decoding use UTF-8, so non-ASCII output comes back as printed.
     */
    private static String printedBy(Runnable main) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            main.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    @Test
    void ntcTableGivesTheTemperatureOfACount() {
        String table = printedBy(() -> NtcCalculator.main(new String[0]));
        // 10 kOhm NTC (beta 3900) under 1 kOhm, 8 bits: count 232 is 232*1000/24 = 9666.7 Ohm, first
        // passed at 25.78 °C; the table starts at the hottest end, 130 °C.
        assertTrue(table.startsWith("1300,//Dig:63 - T:130"), table);
        // Count 232 falls at 25.78 °C, which appears as 257 in the first column (tenths of a
        // degree, cut off) and 25 in the note.
        assertTrue(table.contains("257,//Dig:232 - T:25"), table);
    }

    @Test
    void jenkinsHashesOfOneToFiveHundred() {
        List<String> hashes = printedBy(() -> JenkinsHashCalculator.main(new String[0])).lines().toList();
        // One-at-a-time hash of 00 00 00 01, low 16 bits.
        assertEquals("a49d", hashes.get(0));
        // One printed line for each input from 1 to 500.
        assertEquals(500, hashes.size());
    }
}
