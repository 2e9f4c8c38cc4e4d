/*
 * Lists the read-device-identification categories with codes 1 to 4, and getValue returns the
 * number that goes into a request.
 */
package com.garvolin.lib.modbus.spec;

//Used by Modbus read device identification
public enum MbDeviceIdentification
{
    // @formatter:off
    BASIC_DEVICE_ID                 (0x01),
    REGULAR_DEVICE_ID               (0x02),
    EXTENDED_DEVICE_ID              (0x03),
    SPECIFIC_DEVICE_ID              (0x04);
    // @formatter:on

    private final int mValue;
    MbDeviceIdentification(int value) { mValue = value; }
    public int getValue() { return mValue; }
}
