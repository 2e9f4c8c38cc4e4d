/*
 * A coil field: same bit cache and conversions as a discrete input, but reported as COIL, which
 * places it after input registers when fields are sorted.
 */
package com.garvolin.lib.modbus.table;

import com.garvolin.lib.modbus.spec.MbModbusType;

import java.util.List;
import java.util.Map;

public class MbFieldCoil extends MbFieldDiscIn {

	public MbFieldCoil(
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
	public MbModbusType getModbusType() { return MbModbusType.COIL; }

}
