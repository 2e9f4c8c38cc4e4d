/*
 * Represents a field that groups other fields and has no registers of its own. Its Modbus type is
 * UNDEFINED, it never reports valid data, its value is always 0, and its text is "Group " followed
 * by its name. The register transfer methods and setCacheFromDouble only log "Not implemented" and
 * change nothing.
 */
package com.garvolin.lib.modbus.table;

import com.garvolin.lib.modbus.spec.MbModbusType;
import com.garvolin.lib.utils.Offset;

import java.util.List;
import java.util.Map;

public class MbFieldGroup extends MbField {

    public MbFieldGroup(MbFieldType fieldType, int address, MbUserType userType, List<MbAttribute> attributes, String key,
    		double userValueStep, double userValueMin, double userValueMax, String name,
    		String unit, Map<Integer, MbStringMapEntry> stringsMap, MbField parent) {
    	super(fieldType, address, userType, attributes, key, userValueStep, userValueMin, userValueMax, name, unit, stringsMap, parent);
    }

    @Override
    public MbModbusType getModbusType() {
        // UNDEFINED matches no case in MbField.getComparableValue, so groups get the value 0 and
        // sort before every register field.
        return MbModbusType.UNDEFINED;
    }

    @Override
    public void setRegsFromCache(int[] registers, Offset offset) {
        LOG.info("Not implemented");
    }

    @Override
    public void setRegsFromCache(boolean[] registers, Offset offset) {
        LOG.info("Not implemented");
    }

    @Override
    public void setCacheFromRegs(int[] registers, Offset offset, boolean generateEvents) {
        LOG.info("Not implemented");
    }

    @Override
    public void setCacheFromRegs(boolean[] registers, Offset offset, boolean generateEvents) {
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
        // This text is returned even though isDataValid is false, whereas MbFieldDiscIn returns
        // empty text while its data is invalid.
        return "Group " + getName();
    }

    @Override
    public String formatDouble(double value) {
        return "";
    }

	@Override
	public boolean isDataValid() {
		return false;
	}
}
