/*
 * Lists the object IDs used in a device identification request. The standard objects run from 0x00
 * to 0x06 and the extended ones from 0x80 to 0x83, and getValue returns the ID.
 */
package com.garvolin.lib.modbus.spec;

//BASIC_DEVICE_ID
//REGULAR_DEVICE_ID
//EXTENDED_DEVICE_ID
//SPECIFIC_DEVICE_ID
public enum MbIdentification
{
    // @formatter:off
    VENDOR_NAME                         (0x00),
    PRODUCT_CODE                        (0x01),
    MAJOR_MINOR_VERSION                 (0x02),
    VENDOR_URL                          (0x03),
    PRODUCT_NAME                        (0x04),
    MODEL_NAME                          (0x05),
    USER_APPLICATION_NAME               (0x06),

    /**
     * The extended objects start at 0x80, so no IDs are defined between 0x06 and 0x80.
     */
    EXT_SUBREVISION                     (0x80),
    EXT_SERIAL_NUMBER                   (0x81),
    EXT_BUILD_DATE                      (0x82),
    EXT_BUILD_TIME                      (0x83);
    // @formatter:on

    private final int mValue;

    MbIdentification(int value)
    {
        mValue = value;
    }

    public int getValue()
    {
        return mValue;
    }
}
