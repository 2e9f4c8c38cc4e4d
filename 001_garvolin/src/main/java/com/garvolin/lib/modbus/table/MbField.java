/*
 * Serves as the base for one field of a Modbus register table: it holds the field's fixed
 * description (address, user type, value range, name, unit, string map, parent) and leaves the
 * value cache and its conversions to subclasses. Subclasses fill the cache from register arrays
 * with setCacheFromRegs and copy it back out with setRegsFromCache, moving a shared Offset along;
 * getRegsCache, getCacheAsBool and getCacheAsInteger are built on those abstract methods. Cache
 * changes reach value-change observers through onCacheChanged, while read and write events are
 * separate observables fired by subclasses. Fields sort by Modbus type first, then by address.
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

	protected static final Logger LOG = Logger.getLogger(MbFunctions.class);

    private final MbFieldType mFieldType;
    private final int mAddress;
    private final MbUserType mUserType;
    private final List<MbAttribute> mAttributes;
    private final String mKey;
    private final double mUserValueStep;
    private final double mUserValueMin;
    private final double mUserValueMax;
    private final String mName;
    private final String mUnit;
    private final Map<Integer, MbStringMapEntry> mStringsMap;
    private final MbField mParent;
    private final List<MbField> mChildrens = new ArrayList<>();

    private final Observable<MbField> mObservableFieldValueChanged = new Observable<>();
    protected final EventObservable mEventRead = new EventObservable();
    protected final EventObservable mEventWrite = new EventObservable();

    /**
     * Maps the device-name prefix of a key to the name used for keys shared by several devices;
     * getGenericKey matches the prefix exactly and case-sensitively.
     */
    private static Map<String, String> sMapGenericDeviceNames = new HashMap<String, String>();
	
	static {
	    sMapGenericDeviceNames.put("DUSH960-1248-0M", "DUSH960-1248-XX");
	    sMapGenericDeviceNames.put("DUSH960-1248-1M", "DUSH960-1248-XX");
	    sMapGenericDeviceNames.put("WIPOS-UPS20-960P", "DUSH960-1248-XX");
	    sMapGenericDeviceNames.put("WIPOS-UPS20-960ECO", "DUSH960-1248-XX");

	    sMapGenericDeviceNames.put("DDSM240", "DDSM240-XX");
	    sMapGenericDeviceNames.put("DDSM120", "DDSM120-XX");
	    // A name mapped to itself still goes through getGenericKey, which then returns the same
	    // text as the specific key.
	    sMapGenericDeviceNames.put("DFLM-xx2", "DFLM-xx2");

	    sMapGenericDeviceNames.put("D1SM", "D1SM");
	    sMapGenericDeviceNames.put("CERBERUS", "CERBERUS");
    }
    
    protected MbField(MbFieldType fieldType, int address, MbUserType userType, List<MbAttribute> attributes, String key,
    		double userValueStep, double userValueMin, double userValueMax, String name,
    		String unit, Map<Integer, MbStringMapEntry> stringsMap, MbField parent) {
    	mFieldType = fieldType;
        mAddress = address;
        mUserType = userType;
        mAttributes = attributes;
        mKey = key;
        mUserValueStep = userValueStep;
        mUserValueMin = userValueMin;
        mUserValueMax = userValueMax;
        mName = name;
        mUnit = unit;
        mStringsMap = stringsMap;
        mParent = parent;
    }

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
    	// The generic key is returned without checking whether it has a translation either.
    	if (Bundle.getString(getSpecificKey()).startsWith("!!!")) { // this is a device specific key that is not translated
    		return getGenericKey();
    	}
    	
    	return getSpecificKey();
	}
    
    public String getSpecificKey() {
        return mKey.toLowerCase();
    }

    /**
     * Replaces the prefix everywhere it appears in the key. Example: "DDSM240.volt" becomes
     * "ddsm240-xx.volt". A prefix that is no key of sMapGenericDeviceNames gives the specific key.
     */
    public String getGenericKey() {
        // The prefix is the text before the first dot, or the whole key when it has no dot.
        String mKeyDeviceName = mKey.split("\\.")[0];
        String mapGenericDeviceName = sMapGenericDeviceNames.get(mKeyDeviceName);
        if (mapGenericDeviceName == null) {
            return getSpecificKey();
        }
        // Lower-casing is done after the replace because both the map lookup and the replace are
        // case-sensitive against the original key.
        String genericKey = mKey.replace(mKeyDeviceName, mapGenericDeviceName);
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
    
    /**
     * Returns the stored name unchanged, exactly as getName does.
     */
    public String getLocaleName() {
        return mName;
    }

    public String getUnit() {
        return mUnit;
    }
    
    public String getLocaleUnit() {
        return mUnit;
    }

    public Map<Integer, MbStringMapEntry> getStringsMap() {
        return mStringsMap;
    }

    public MbField getParent() {
        return mParent;
    }

    public List<MbField> getChildren() {
        return mChildrens;
    }

    /**
     * The register count comes from the user type; subclasses size their caches from the same
     * value.
     */
    public int getRegistersCount() {
        return mUserType.getRegisterCount();
    }

    public Observable<MbField> getObservableFieldValueChanged() {
        return mObservableFieldValueChanged;
    }

    public EventObservable getEventRead() {
		return mEventRead;
	}

    public EventObservable getEventWrite() {
		return mEventWrite;
	}

	/**
	 * Subclasses call this after the cache contents change, and each observer receives this field.
	 */
	protected void onCacheChanged() {
        mObservableFieldValueChanged.notifyObservers(this);
    }

    /**
     * Places the Modbus type in the bits above the address: an IN_REG at 0x0010 gives 0x20000010.
     * As a result discrete inputs sort before input registers, then coils, then holding registers,
     * and any other type yields 0 and sorts first.
     */
    private int getComparableValue() {
        switch (getModbusType()) {
        case DISC_IN:
            return 0x10000000 + getAddress();
        case IN_REG :
            return 0x20000000 + getAddress();
        case COIL:
            return 0x30000000 + getAddress();
        case HOLD_REG:
            return 0x40000000 + getAddress();
        }
        return 0;
    }

    @Override
    public int compareTo(MbField field) {
        // While addresses stay below 0x10000000, every comparable value lies between 0 and
        // 0x4FFFFFFF, so this subtraction cannot overflow an int.
        return getComparableValue() - field.getComparableValue();
    }
    
    /**
     * Builds a new int array sized to the register count and fills it through the int overload of
     * setRegsFromCache, starting at index 0.
     */
    public int[] getRegsCache() {
    	int[] regs = new int[getRegistersCount()];
    	setRegsFromCache(regs, new Offset(0));
    	return regs;
    }

    public boolean getCacheAsBool() {
    	// Any nonzero cached value counts as true.
    	return getCacheAsDouble() != 0.0;
    }

    public int getCacheAsInteger() {
    	// The cast truncates toward zero, e.g. -2.7 gives -2.
    	return (int) getCacheAsDouble();
    }


    public abstract MbModbusType getModbusType();
    public abstract void setRegsFromCache(int[] registers, Offset offset);
    public abstract void setRegsFromCache(boolean[] registers, Offset offset);
    public abstract void setCacheFromRegs(int[] registers, Offset offset, boolean generateEvents);
    public abstract void setCacheFromRegs(boolean[] registers, Offset offset, boolean generateEvents);
    public abstract double getCacheAsDouble();
    public abstract void setCacheFromDouble(double value);
    public abstract String getCacheAsString();
    public abstract String formatDouble(double value);
    public abstract boolean isDataValid();

    @Override
    public String toString() {
        String str = "";
        // The result looks like "<field type> Voltage, IN_REG, 0x0010", with the address shown as
        // at least four uppercase hex digits.
        str += mFieldType + " " + mName + ", " + getModbusType() + ", " + String.format("0x%04X", mAddress);
        return str;
    }
}
