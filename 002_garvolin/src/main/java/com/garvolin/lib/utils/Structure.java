/*
 * Base for fixed-size records that serialize to and from byte arrays. Subclasses implement the
 * Offset-based copy in both directions and report the byte length. The base class builds the
 * int-position overloads, whole-array export and 16-bit word packing on top of those three
 * methods. Every conversion first goes through a temporary byte array of exactly getArrayLength()
 * bytes.
 */
package com.garvolin.lib.utils;

public abstract class Structure {

    public abstract void setArrayFromFields(byte[] buffer, Offset offset);

    public abstract int getArrayLength();

    public void setArrayFromFields(byte[] buffer, int offset) {
        setArrayFromFields(buffer, new Offset(offset));
    }

    public abstract void setFieldsFromArray(byte[] buffer, Offset offset);

    public void setFieldsFromArray(byte[] buffer, int offset) {
        setFieldsFromArray(buffer, new Offset(offset));
    }

    /**
     * Byte i is taken from word offset + i / 2, high byte first. For example, 0x1234 gives 0x12, 0x34.
     * `buffer` must hold at least (getArrayLength() + 1) / 2 words from `offset`.
     */
    public void setFieldsFromBigEndianUint16Array(int[] buffer, int offset) {
        byte[] byteArray = new byte[getArrayLength()];
        for (int i = 0; i < byteArray.length; i++) {
            if ((i % 2) == 0) {
                byteArray[i] = (byte) (buffer[offset + i / 2] >> 8);
            } else {
                byteArray[i] = (byte) (buffer[offset + i / 2]);
            }
        }
        setFieldsFromArray(byteArray, 0);
    }

    /**
     * Low byte first: the word 0x1234 gives the bytes 0x34, 0x12. The same buffer-size requirement
     * applies as for the big-endian variant.
     */
    public void setFieldsFromLittleEndianUint16Array(int[] buffer, int offset) {
        byte[] byteArray = new byte[getArrayLength()];
        for (int i = 0; i < byteArray.length; i++) {
            if ((i % 2) == 0) {
                byteArray[i] = (byte) (buffer[offset + i / 2]);
            } else {
                byteArray[i] = (byte) (buffer[offset + i / 2] >> 8);
            }
        }
        setFieldsFromArray(byteArray, 0);
    }

    /**
     * Allocates exactly getArrayLength() bytes, so the subclass must not write past that length.
     */
    public byte[] toByteArray() {
        byte[] array = new byte[getArrayLength()];
        setArrayFromFields(array, 0);
        return array;
    }

    /**
     * Packs the bytes in pairs, high byte first. With an odd length, the last word holds only a
     * high byte: 0x12, 0x34, 0x56 gives {0x1234, 0x5600}.
     */
    public int[] toBigEndianUint16Array() {
        byte[] byteArray = new byte[getArrayLength()];
        setArrayFromFields(byteArray, 0);

        int[] intArray = new int[(byteArray.length + 1) / 2];
        int src = 0;
        for (int dst = 0; dst < intArray.length; dst++) {
            intArray[dst] = 0;
            intArray[dst] += (byteArray[src++] & 0xFF) << 8;
            if (src < byteArray.length) {
                intArray[dst] += byteArray[src++] & 0xFF;
            }
        }
        return intArray;
    }

    /**
     * Low byte first: 0x12, 0x34, 0x56 gives {0x3412, 0x0056}.
     */
    public int[] toLittleEndianUint16Array() {
        byte[] byteArray = new byte[getArrayLength()];
        setArrayFromFields(byteArray, 0);

        int[] intArray = new int[(byteArray.length + 1) / 2];
        int src = 0;
        for (int dst = 0; dst < intArray.length; dst++) {
            intArray[dst] = 0;
            intArray[dst] += byteArray[src++] & 0xFF;
            if (src < byteArray.length) {
                intArray[dst] += (byteArray[src++] & 0xFF) << 8;
            }
        }
        return intArray;
    }
}
