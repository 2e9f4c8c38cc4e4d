/*
 * Names the four Modbus data areas (discrete inputs, coils, input registers and holding
 * registers), with UNDEFINED for a name that matches none of them.
 */
package com.garvolin.lib.modbus.spec;

public enum MbModbusType
{
    DISC_IN,                    // FUNC_READ_DISCRETE_INPUTS   (0x02),
    COIL,                       // FUNC_READ_COILS             (0x01),
    IN_REG,                     // FUNC_READ_INPUT_REGISTER    (0x04),
    HOLD_REG,                   // FUNC_READ_HOLDING_REGISTERS (0x03),
    UNDEFINED;

    /**
     * Matches the constant name without regard to case, so "hold_reg" gives HOLD_REG and an
     * unknown name gives UNDEFINED. A null name throws NullPointerException.
     */
    public static MbModbusType lookup(String name)
    {
        for (MbModbusType element : MbModbusType.values())
            if (name.compareToIgnoreCase(element.toString()) == 0)
                return element;

        return UNDEFINED;
    }
}
