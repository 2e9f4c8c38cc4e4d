/*
 * A holding register field: same word cache, validation and conversions as an input register, but
 * reported as HOLD_REG, which places it after coils and other types when sorted.
 */
package com.garvolin.lib.modbus.table;

import com.garvolin.lib.modbus.spec.MbModbusType;

import java.util.List;
import java.util.Map;

public class MbFieldHoldReg extends MbFieldInReg {

	
	public MbFieldHoldReg(
			final MbFieldType fieldType,
			final int address,
			final MbUserType userType,
			final List<MbAttribute> attributes,
			final String key,
			final double userValueStep,
			final double userValueMin,
			final double userValueMax,
			final String name,
			final String unit,
			final Map<Integer, MbStringMapEntry> stringsMap,
			final MbField parent) {
		super(fieldType, address, userType, attributes,
				key, userValueStep, userValueMin, userValueMax,
				name,unit,stringsMap,
				parent);
	}

	/**
	 * Only the type differs from the parent class; it also drives compareTo ordering.
	 */
	@Override
	public MbModbusType getModbusType() { return MbModbusType.HOLD_REG; }

}
