/*
 * Lists the Modbus exception codes, plus SUCCESS and UNDEFINED, and turns a number from a reply
 * back into a constant through a map built once when the class loads.
 */
package com.garvolin.lib.modbus.spec;

import java.util.TreeMap;

public enum MbExceptionCode
{
    // @formatter:off
    SUCCESS                                 (0x00),
    ILLEGAL_FUNCTION                        (0x01),
    ILLEGAL_DATA_ADDRESS                    (0x02),
    ILLEGAL_DATA_VALUE                      (0x03),
    SERVER_DEVICE_FAILURE                   (0x04),
    ACKNOWLEDGE                             (0x05),
    SERVER_DEVICE_BUSY                      (0x06),
    MEMORY_PARITY_ERROR                     (0x08),
    GATEWAY_PATH_UNAVAILABLE                (0x0A),
    GATEWAY_TARGET_DEVICE_FAILED_TO_RESPOND (0x0B),
    /**
     * UNDEFINED is what lookup returns for any unlisted value, such as 0x07 or 0x09, and its own
     * -1 also maps back to it.
     */
    UNDEFINED                               (-1);
    // @formatter:on

    private final int mValue;

    MbExceptionCode(int value)
    {
        mValue = value;
    }

    public int getValue()
    {
        return mValue;
    }

    /**
     * Keyed by code value and filled once in the static block. The block runs after every constant
     * exists, so values() is complete when the map is filled.
     */
    private static TreeMap<Integer,MbExceptionCode> mMap = new TreeMap<>();

    static
    {
        for (MbExceptionCode element : MbExceptionCode.values())
            mMap.put(element.getValue(), element);
    }

    public static MbExceptionCode lookup(int value)
    {
        MbExceptionCode element = mMap.get(value);
        return (element==null) ? UNDEFINED : element;
    }

}
