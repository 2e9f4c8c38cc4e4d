/*
 * A subgroup node in the field tree: it labels a section under a group and holds children but has
 * no registers. Register transfers only log, the value is always 0, data is never valid, and its
 * text is "SubGroup " plus the name. Its UNDEFINED modbus type gives compare value 0, so subgroups
 * sort before all register fields.
 */
package com.garvolin.lib.modbus.table;

import com.garvolin.lib.modbus.spec.MbModbusType;
import com.garvolin.lib.utils.Offset;

import java.util.List;
import java.util.Map;

public class MbFieldSubGroup extends MbField {

	public MbFieldSubGroup(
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
	 * UNDEFINED makes compareTo give this node value 0, ahead of every register field.
	 */
	@Override
	public MbModbusType getModbusType() { return MbModbusType.UNDEFINED; }

	@Override
	public void setRegsFromCache(int[] regs, Offset offset) {
		LOG.info("Not implemented");
	}

	@Override
	public void setRegsFromCache(boolean[] regs, Offset offset) {
		LOG.info("Not implemented");
	}

	@Override
	public void setCacheFromRegs(int[] regs, Offset offset, boolean _generateEvents) {
		LOG.info("Not implemented");
	}

	@Override
	public void setCacheFromRegs(boolean[] regs, Offset offset, boolean _generateEvents) {
		LOG.info("Not implemented");
	}

	@Override
	public double getCacheAsDouble() {
		return 0;
	}

	@Override
	public void setCacheFromDouble(double value) {
		LOG.info("Not implemented");
	}
	
	@Override
	public String getCacheAsString() {
		// The display text is the label, since a subgroup has no value of its own.
		return "SubGroup " + this.getName();
	}

	@Override
	public String formatDouble(final double value) {
		return "";
	}
	
	@Override
	public boolean isDataValid() {
		// Always false, so validity checks never treat a subgroup as carrying data.
		return false;
	}

}
