/*
 * Lists the MEI sub-types sent under the encapsulated-interface function code, including the
 * device-specific bootloader type 0x4D, and getValue returns that byte.
 */
package com.garvolin.lib.modbus.spec;

//Modbus MEI types
public enum MbMeiType
{
    // @formatter:off
    CAN_OPEN_GEN_REF_REQ    (0x0D),
    DEVICE_IDENTIFICATION   (0x0E),
    GET_TIME                (0x0F),
    SET_TIME                (0x10),
    BOOTLOADER              (0x4D);  // desenvolvimento próprio
    // @formatter:on

    private final int mValue;

    MbMeiType(int value)
    {
        mValue = value;
    }

    public int getValue()
    {
        return mValue;
    }
}
