/*
 * Prints, as hex, a 16-bit Jenkins one-at-a-time hash of every integer from 1 to 500, each encoded
 * as four bytes.
 */
package com.garvolin.lib.tools;

import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class JenkinsHashCalculator {
    DecimalFormat decimalFormat = new DecimalFormat("#.##");

    List<Double> mResistances = new ArrayList<>();
    List<Double> mTemperatures = new ArrayList<>();
    double mUperR;
    int mDigitalFullRangeValue;

    private JenkinsHashCalculator() {
        int minDigitalValue = 1;
        int maxDigitalValue = 500;

        for (int dig = minDigitalValue; dig <= maxDigitalValue; dig++) {
            // ByteBuffer is big-endian by default, so 1 becomes the bytes 0,0,0,1 and 500 becomes
            // 0,0,1,0xF4.
            byte[] rawData = ByteBuffer.allocate(4).putInt(dig).array();
            int intT = jenkinsHash(rawData, 4);
            System.out.println(Integer.toHexString(intT));
        }
    }

    private int jenkinsHash(byte[] array, int len) {
        int hash = 0;

        for (int i = 0; i < len; i++) {
            // Java bytes are signed, so a byte such as 0xF4 adds -12 rather than 244.
            hash += array[i];
            hash += (hash << 10);
            // >> is the signed shift, so a negative hash keeps its sign bits while mixing.
            hash ^= (hash >> 6);
        }
        hash += hash << 3;
        hash ^= hash >> 11;
        hash += hash << 15;
        // Only the low 16 bits are kept, so each printed value lies between 0 and ffff.
        return (hash) & 0x0000FFFF;
    }

    public static void main(String[] args) {
        new JenkinsHashCalculator();
    }
}
