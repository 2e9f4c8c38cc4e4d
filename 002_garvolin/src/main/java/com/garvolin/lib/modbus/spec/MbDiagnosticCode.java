/*
 * Maps each Modbus diagnostic sub-function name to its 16-bit code, and getValue returns the
 * number that goes into a diagnostic request.
 */
package com.garvolin.lib.modbus.spec;

//Diagnostic Sub-Function Code
public enum MbDiagnosticCode
{
    // @formatter:off
    RETURN_QUERY_DATA                           (0x0000), // loopback
    RESTART_COMMUNICATIONS_OPTION               (0x0001),
    RETURN_DIAGNOSTIC_REGISTER                  (0x0002),
    CHANGE_ASCII_INPUT_DELIMITER                (0x0003),
    FORCE_LISTEN_ONLY_MODE                      (0x0004),
    /**
     * The codes jump from 0x0004 to 0x000A and from 0x0012 to 0x0014. Values in between have no
     * constant here, so they cannot be sent through this enum.
     */
    CLEAR_COUNTERS_AND_DIAGNOSTIC_REGISTER      (0x000A),
    RETURN_BUS_MESSAGE_COUNT                    (0x000B),
    RETURN_BUS_COMMUNICATION_ERROR_COUNT        (0x000C),
    RETURN_BUS_EXCEPTION_ERROR_COUNT            (0x000D),
    RETURN_SERVER_MESSAGE_COUNT                 (0x000E),
    RETURN_SERVER_NO_RESPONSE_COUNT             (0x000F),
    RETURN_SERVER_NAK_COUNT                     (0x0010),
    RETURN_SERVER_BUSY_COUNT                    (0x0011),
    RETURN_BUS_CHARACTER_OVERRUN_COUNT          (0x0012),
    CLEAR_OVERRUN_COUNTER_AND_FLAG              (0x0014)
    // @formatter:on
    ;

    /**
     * Unlike the exception codes, this enum has no reverse lookup from a number to a constant.
     */
    private final int mValue;
    MbDiagnosticCode(int value) { mValue = value; }
    public int getValue() { return mValue; }
}
