/*
 * Models a field backed by discrete inputs, caching one boolean per register that its user type
 * counts. The boolean-array overloads move the data: reading compares the incoming bits with the
 * cache and copies them in only when one differs, so change observers fire once per real change,
 * and writing copies the cache out. The cache converts to a double with bit i worth 2^i, and
 * formatting shows either a string-map entry or 0/1.
 */
package com.garvolin.lib.modbus.table;

import com.garvolin.lib.modbus.spec.MbModbusType;
import com.garvolin.lib.utils.Offset;

import java.util.List;
import java.util.Map;

public class MbFieldDiscIn extends MbField {

    protected final boolean[] mRegsCache;
    private boolean mIsDataValid;
    
    public MbFieldDiscIn(MbFieldType fieldType, int address, MbUserType userType, List<MbAttribute> attributes, String key,
    		double userValueStep, double userValueMin, double userValueMax, String name,
    		String unit, Map<Integer, MbStringMapEntry> stringsMap, MbField parent) {
    	super(fieldType, address, userType, attributes, key, userValueStep, userValueMin, userValueMax, name, unit, stringsMap, parent);
        mRegsCache = new boolean[userType.getRegisterCount()];
    }

    @Override
    public MbModbusType getModbusType() {
        return MbModbusType.DISC_IN;
    }

    @Override
    public void setRegsFromCache(int[] registers, Offset offset) {
        LOG.info("Not implemented");
    }

    @Override
    public void setRegsFromCache(boolean[] registers, Offset offset) {
        System.arraycopy(mRegsCache, 0, registers, offset.getValuePostIncrement(mRegsCache.length), mRegsCache.length);
    }

    @Override
    public void setCacheFromRegs(int[] registers, Offset offset, boolean generateEvents) {
        LOG.info("Not implemented");
    }

    @Override
    public void setCacheFromRegs(boolean[] registers, Offset offset, boolean generateEvents) {
    	// Compares slot by slot; on the first difference it copies the whole slice and notifies
    	// once, and with no difference nothing is copied or announced.
    	for (int i=0; i<mRegsCache.length; i++) {
    		if (registers[offset.getValue()+i] != mRegsCache[i]) {
    			System.arraycopy(registers, offset.getValue(), mRegsCache, 0, mRegsCache.length);
            	onCacheChanged();
            	break;
    		}
    	}

    	// The offset moves past this field whether or not anything changed, and the data counts as
    	// valid from the first read onward.
    	offset.increment(mRegsCache.length);
    	mIsDataValid = true;
    	if (generateEvents) mEventRead.notifyObservers();
    }

    @Override
    public double getCacheAsDouble() {
    	int fieldsCount = mRegsCache.length;
    	
    	// A double holds integers exactly only up to 53 bits, so slots past the 53rd are ignored.
    	// Example: the cache {true, false, true} gives 1 + 4 = 5.
    	if (fieldsCount > 53) {
    		LOG.warning("The modbus fields count exceeds the maximum value representable usign a double type (my 53bits)");
    		fieldsCount = 53;
    	}
    	
    	long mask = 1;
    	double value = 0;
    	for (int i=0; i<fieldsCount; i++) {
    		if (mRegsCache[i]) value += mask;
    		mask <<= 1;
    	}
        return value;
    }

    @Override
    public void setCacheFromDouble(double value) {
    	int fieldsCount = mRegsCache.length;
    	
    	if (fieldsCount > 53) {
    		LOG.warning("The modbus fields count exceeds the maximum value representable usign a double type (my 53bits)");
    		fieldsCount = 3;
    	}
    	
    	// The cast drops any fraction, and bit i of the result sets slot i, e.g. 6.0 sets {false,
    	// true, true}.
    	long longValue = (long) value;
    	long mask = 1;
    	for (int i=0; i<mRegsCache.length; i++, mask <<= 1) {
    		if ((longValue & mask) != 0) {
    			mRegsCache[i] = true;
    		}
    		else {
    			mRegsCache[i] = false;
    		}
    	}
    	// Only write observers are told here; onCacheChanged is not called.
    	mEventWrite.notifyObservers();
    }

    @Override
	public String getCacheAsString() {
    	// Returns empty text until the first setCacheFromRegs marks the data valid.
    	if (!isDataValid()) return "";
        return formatDouble(getCacheAsDouble());
    }

    @Override
    public String formatDouble(double value) {
        switch (getUserType()) {
            case STRING_MAP: {
                try {
                    // A missing map entry makes get return null and toString throw, and the catch
                    // turns that into the "Map not found" text.
                    String text = getStringsMap().get((int) value).toString();
                    if (text == null) text = "" + value;
                    return text;
                }
                catch (Exception e) {
                    return "Map not found for " + value;
                }
            }

            case U16:
            case U32:
            case S16:
            case S32:
            case TCS:
                // The numeric user types show any nonzero value as "1"; every other user type
                // gives an empty string.
                return (value != 0) ? "1" : "0";
        }
        return "";
    }

	@Override
	public boolean isDataValid() {
		return mIsDataValid;
	}
}
