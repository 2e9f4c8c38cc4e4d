/*
 * Abstract base for one entry of a modbus table. It holds the entry's fixed description (address,
 * user type, step, limits, name, unit, string map, attributes), its parent and child links, and
 * three observables. The concrete field classes add a raw register cache and convert it to and
 * from register arrays, walked with a shared Offset cursor, and to and from doubles and strings.
 * Reading through setCacheFromRegs fires the value-changed observable through onCacheChanged only
 * when the content differs; setCacheFromDouble fires the write event. Entries sort by modbus type,
 * then by address.
 */
package com.garvolin.lib.modbus.table;

import com.garvolin.lib.locale.Bundle;
import com.garvolin.lib.log.Logger;
import com.garvolin.lib.modbus.MbFunctions;
import com.garvolin.lib.modbus.spec.MbModbusType;
import com.garvolin.lib.observe.EventObservable;
import com.garvolin.lib.observe.Observable;
import com.garvolin.lib.utils.Offset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class MbField implements Comparable<MbField> {
	
	// =========================================================================
	// STATIC ATTRIBUTES
	// =========================================================================
	protected final static Logger LOG = Logger.getLogger(MbFunctions.class);
	/**
	 * Maps a device name, the key text before the first dot, to a shared name whose translations
	 * serve several device variants; getGenericKey uses it.
	 */
	private static Map<String, String> sMapGenericDeviceNames = new HashMap<String, String>();
	static
	{
		sMapGenericDeviceNames.put("DUSH960-1248-0M", "DUSH960-1248-XX");
		sMapGenericDeviceNames.put("DUSH960-1248-1M", "DUSH960-1248-XX");
	}

	// =========================================================================
	// ATTRIBUTES
	// =========================================================================
	private final MbFieldType mFieldType;
	private final int mAddress;
	private final MbUserType mUserType;
	/**
	 * Stored as passed in, not copied, so the caller's list and getAttributes share one instance.
	 */
	private final List<MbAttribute> mAttributes;
	private final String mKey;
	private final double mUserValueStep;
	private final double mUserValueMin;
	private final double mUserValueMax;
	private final String mName;
	private final String mUnit;
	/**
	 * Keyed by the integer part of a value; formatDouble and MbFormat look up display text or
	 * format patterns here.
	 */
	private final Map<Integer, MbStringMapEntry> mStringsMap;

	private final MbField mParent;
	/**
	 * Starts empty; getChildrens returns this list itself rather than a copy, so the tree is built
	 * by adding to it.
	 */
	private final List<MbField> mChildrens = new ArrayList<MbField>();

	/**
	 * Notified with this field whenever a read changes the cached registers; writes from
	 * setCacheFromDouble do not notify it.
	 */
	private final Observable<MbField> mObservableFieldValueChanged = new Observable<MbField>();
	/**
	 * Fired after each read when the caller asks for events, whether or not the value changed.
	 */
	protected final EventObservable mEventRead = new EventObservable();
	protected final EventObservable mEventWrite = new EventObservable();

	// =========================================================================
	// CONSTRUCTORS
	// =========================================================================
	protected MbField(
			final MbFieldType fieldType,
			final int address,
			final MbUserType userType,
			final List<MbAttribute> mAttributes,
			final String key,
			final double userValueStep,
			final double userValueMin,
			final double userValueMax,
			final String name,
			final String unit,
			final Map<Integer, MbStringMapEntry> stringsMap,
			final MbField parent) {
		this.mFieldType = fieldType;
		this.mAddress = address;
		this.mUserType = userType;
		this.mAttributes = mAttributes;
		this.mKey = key;
		this.mUserValueStep = userValueStep;
		this.mUserValueMin = userValueMin;
		this.mUserValueMax = userValueMax;
		this.mName = name;
		this.mUnit = unit;
		this.mStringsMap = stringsMap;
		this.mParent = parent;
	}

	// =========================================================================
	// PUBLIC METHODS
	// =========================================================================

	public abstract MbModbusType getModbusType();

	public abstract void setRegsFromCache(final int[] regs, final Offset offset);

	public abstract void setRegsFromCache(final boolean[] regs, final Offset offset);

	public abstract void setCacheFromRegs(final int[] regs, final Offset offset, boolean _generateEvents);

	public abstract void setCacheFromRegs(final boolean[] regs, final Offset offset, boolean _generateEvents);
	
	public abstract double getCacheAsDouble();
	
	public abstract void setCacheFromDouble(final double value);

	public abstract String getCacheAsSting();
	
	public abstract String formatDouble(final double value);

	public abstract boolean isDataValid();

	public MbFieldType getFieldType() {
		return mFieldType;
	}

	public int getAddress() {
		return mAddress;
	}

	public MbUserType getUserType() {
		return mUserType;
	}

	public List<MbAttribute> getAttributes() {
		return mAttributes;
	}
	
	public String getKey() {
		
		// If specific key has no translation, return the generic key.
		if (Bundle.getString(getSpecificKey()).startsWith("!!!"))
			return getGenericKey();
		
		// Else return specific key.
		return getSpecificKey();
	}

	public String getSpecificKey() {
		return this.mKey.toLowerCase();
	}

	/**
	 * Example: key "DUSH960-1248-0M.temp" gives the device name "DUSH960-1248-0M", which maps to
	 * "DUSH960-1248-XX", so the result is "dush960-1248-xx.temp". Keys with unmapped device names,
	 * or with no dot, fall back to the lowercased specific key.
	 */
	public String getGenericKey() {
		String mKeyDeviceName = mKey.split("\\.")[0];
		String mapGenericDeviceName = sMapGenericDeviceNames.get(mKeyDeviceName);
		if (mapGenericDeviceName == null)
			return getSpecificKey();
		
		// replace swaps every occurrence of the device name in the key, not only the leading one.
		String genericKey = mKey.replace(mKeyDeviceName,mapGenericDeviceName);
		
		return genericKey.toLowerCase();
	}

	public double getUserValueStep() {
		return mUserValueStep;
	}

	public double getUserValueMin() {
		return mUserValueMin;
	}

	public double getUserValueMax() {
		return mUserValueMax;
	}

	public String getName() {
		return mName;
	}

	public String getLocaleName() {
		return this.mName;
	}

	public String getUnit() {
		return mUnit;
	}

	public String getLocaleUnit() {
		return this.mUnit;
	}

	public Map<Integer, MbStringMapEntry> getStringsMap() {
		return mStringsMap;
	}

	public MbField getParent() {
		return mParent;
	}

	public List<MbField> getChildrens() {
		return mChildrens;
	}

	/**
	 * A register-based field sizes its cache from this count, so the user type fixes how many
	 * array slots each read and write consumes.
	 */
	public int getRegistersCount() {
		return mUserType.getRegisterCount();
	}

	public Observable<MbField> getObservableFieldValueChanged() {
		return mObservableFieldValueChanged;
	}

	public EventObservable getEventRead() {
		return this.mEventRead;
	}

	public EventObservable getEventWrite() {
		return this.mEventWrite;
	}

	/**
	 * Called by subclasses only after the cache content has actually changed, so observers see
	 * each change once.
	 */
	protected void onCacheChanged() {
		this.mObservableFieldValueChanged.notifyObservers(this);
	}

	// =========================================================================
	// PRIVATE METHODS
	// =========================================================================
	
	private int getComparableValue() {
		// Type decides the high bits, address the low bits, so ordering groups by DISC_IN, IN_REG,
		// COIL, HOLD_REG, then by address; types not listed, such as the UNDEFINED of groups, map
		// to 0 and sort before every register field.
		switch (this.getModbusType()) {
		case DISC_IN: return 0x10000000 + this.getAddress();
		case IN_REG:  return 0x20000000 + this.getAddress();
		case COIL:    return 0x30000000 + this.getAddress();
		case HOLD_REG:return 0x40000000 + this.getAddress();
		default: return 0;
		}
	}
	@Override
	public int compareTo(MbField other) {
		// Example: an IN_REG at 0x0010 gives 0x20000010 and a HOLD_REG at 0x0001 gives 0x40000001,
		// so the input register sorts first despite its higher address.
		return this.getComparableValue() - other.getComparableValue();
	}

	/**
	 * Builds a fresh array with one slot per register and lets the subclass fill it from position
	 * 0.
	 */
	public int[] getRegsCache() {
		final int[] regs = new int[getRegistersCount()];
		setRegsFromCache(regs, new Offset(0));
		return regs;
	}

	/**
	 * Any nonzero converted value counts as true, including fractions such as 0.5 after step
	 * scaling.
	 */
	public boolean getCacheAsBool() {
		return this.getCacheAsDouble() != 0;
	}

	/**
	 * The cast truncates toward zero: 6553.8 becomes 6553 and -1.5 becomes -1.
	 */
	public int getCacheAsInteger() {
		return (int) this.getCacheAsDouble();
	}

	// =========================================================================
	// OVERRIDED METHODS
	// =========================================================================
	@Override
	public String toString() {
		String str = "";
		str += this.mFieldType;
		str += " " + this.mName;
		str += ", " + this.getModbusType();
		// The address is printed with at least four hex digits, so 18 appears as 0x0012.
		str += ", " + String.format("0x%04X", this.mAddress);
		return str;
	}

}
