/*
 * Names the Modbus function codes that can go in a request's function byte: standard codes from
 * 0x01 to 0x2B and one device-specific code, 0x44. getValue returns that byte.
 */
package com.garvolin.lib.modbus.spec;

// Used by Modbus - function codes
public enum MbFunctionCode
{
    // @formatter:off
    //--------------------------------------------------------------------------------------------------------
    READ_COILS                             (0x01),
    READ_DISCRETE_INPUTS                   (0x02),
    READ_HOLDING_REGISTERS                 (0x03),
    READ_INPUT_REGISTER                    (0x04),
    WRITE_SINGLE_COIL                      (0x05),
    WRITE_SINGLE_REGISTER                  (0x06),
    READ_EXCEPTION_STATUS                  (0x07),
    DIAGNOSTIC                             (0x08),
    COM_EVENT_COUNTER                      (0x0B),
    COM_EVENT_LOG                          (0x0C),
    WRITE_MULTIPLE_COILS                   (0x0F),
    WRITE_MULTIPLE_REGISTERS               (0x10),
    REPORT_SLAVE_ID                        (0x11),
    READ_FILE_RECORD                       (0x14),
    WRITE_FILE_RECORD                      (0x15),
    MASK_WRITE_REGISTER                    (0x16),
    READ_WRITE_MULTIPLE_REGISTERS          (0x17),
    READ_FIFO_QUEUE                        (0x18),
    /**
     * Requests with this function code carry a further sub-type, and the MbMeiType values are the
     * ones used for that.
     */
    ENCAPSULATED_INTERFACE_TRANSPORT       (0x2B), // MEI
    /**
     * This custom code is outside the standard list, so only devices that implement it will answer
     * it.
     */
    TLN_BOOTLOADER                         (0x44); // próprio (personalizado)
    //--------------------------------------------------------------------------------------------------------

    private final int mValue;
    MbFunctionCode(int value) { mValue = value; }
    public int getValue() { return mValue; }
}
