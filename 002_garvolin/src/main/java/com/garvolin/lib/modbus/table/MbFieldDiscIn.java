/*
 * Field backed by single-bit values, one boolean per register counted by the user type. Reads copy
 * a slice of a boolean array into the cache, advancing the shared Offset; conversion to double
 * packs the bits into an integer with the first bit least significant, and writing a double
 * unpacks it the same way. Data counts as valid after the first read.
 */
package com.garvolin.lib.modbus.table;

import com.garvolin.lib.modbus.spec.MbModbusType;
import com.garvolin.lib.utils.Offset;

import java.util.List;
import java.util.Map;

public class MbFieldDiscIn extends MbField {

	/**
	 * One entry per bit; index 0 is the least significant bit of the numeric value.
	 */
	protected final boolean[] mRegsCache;

	/**
	 * False until the first read, so getCacheAsSting returns an empty string before then.
	 */
	private boolean mIsDataValid;

	public MbFieldDiscIn(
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
		super(fieldType, address, userType, attributes, key, userValueStep, userValueMin, userValueMax, name, unit, stringsMap, parent);
		mRegsCache = new boolean[userType.getRegisterCount()];
	}
	
	@Override
	public MbModbusType getModbusType() { return MbModbusType.DISC_IN; }
	
	@Override
	public void setRegsFromCache(int[] regs, Offset offset) {
		LOG.info("Not implemented");
	}

	@Override
	public void setRegsFromCache(boolean[] regs, Offset offset) {
		// Copies the whole cache into the destination starting at the cursor position, which
		// getValuePostIncrement supplies while moving the cursor past these bits for the next
		// field.
		System.arraycopy(mRegsCache, 0, regs, offset.getValuePostIncrement(mRegsCache.length), mRegsCache.length);
	}

	@Override
	public void setCacheFromRegs(int[] regs, Offset offset, boolean _generateEvents) {
		LOG.info("Not implemented");
	}

	@Override
	public void setCacheFromRegs(boolean[] regs, Offset offset, boolean _generateEvents) {
		// On the first differing bit the whole slice is copied and observers are told once; if
		// nothing differs the cache and observers are left alone.
		for (int i = 0; i < mRegsCache.length; i++) {
			if (regs[offset.getValue() + i] != mRegsCache[i]) {
				System.arraycopy(regs, offset.getValue(), mRegsCache, 0, mRegsCache.length);
				this.onCacheChanged();
				break;
			}
		}
		// The cursor advances even when nothing changed, so the next field reads its own slice.
		offset.increment(mRegsCache.length);
		mIsDataValid = true;
		if (_generateEvents)
			this.mEventRead.notifyObservers();
	}

	@Override
	public double getCacheAsDouble() {
		int fieldsCount = mRegsCache.length;
		// A double holds integers exactly only up to 53 bits, so later bits are ignored.
		if (fieldsCount > 53) {
			LOG.warning("The modbus fields count exceeds the maximum value representable usign a double type (my 53bits)");
			fieldsCount = 53;
		}
		double value = 0;
		long mask = 1;
		// Example: bits [true, false, true] add masks 1 and 4, giving 5.
		for (int i = 0; i < fieldsCount; i++) {
			if (mRegsCache[i])
				value += mask;
			mask = mask << 1;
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
		// The value is truncated to a long and bit i sets cache entry i, so 5.0 becomes [true,
		// false, true].
		long value2 = (long)value;
		long mask = 1;
		for (int i = 0; i < mRegsCache.length; i++) {
			if ((value2 & mask) != 0)
				mRegsCache[i] = true;
			else
				mRegsCache[i] = false;
			mask = mask << 1;
		}
		// Only the write event fires here; the value-changed observable is reserved for reads.
		this.mEventWrite.notifyObservers();
	}
	
	@Override
	public String getCacheAsSting() {
		if (!this.isDataValid())
			return "";
		return this.formatDouble(this.getCacheAsDouble());
	}
	
	@Override
	public String formatDouble(final double value) {
		switch (this.getUserType()) {
		// An entry missing from the map makes the lookup throw, which the catch turns into "Map
		// not found for " followed by the value.
		case STRING_MAP:
			try {
				String str = this.getStringsMap().get((int) value).toString();
				if (str == null)
					str = "" + value;
				return str;
			} catch (final Exception e) {
				return "Map not found for " + value;
			}
		case U16: 
		case U32: 
		case S16: 
		case S32:
		case TCS:
			// Numeric user types show a bit field as "1" when nonzero and "0" otherwise.
			return value != 0 ? "1" : "0";
		case LOG:
		case IEC_XBOX_UC:
		case IEC_XBOX_B:
		case IEC_XBOX_W:
		case IEC_XBOX_DW:
		case IEC_TIME:
		default:
			return "";
		}
	}

	@Override
	public boolean isDataValid() {
		return this.mIsDataValid;
	}
}
