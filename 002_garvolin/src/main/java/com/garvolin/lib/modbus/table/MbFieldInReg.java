/*
 * Field backed by 16-bit registers, one int per register counted by the user type. Reads copy a
 * slice of an int array into the cache, advancing the shared Offset, and then decide validity from
 * sentinel values. Conversion treats the registers as one big-endian integer (first register most
 * significant) scaled by the user step; writes reverse that by dividing and rounding. Strings come
 * from formatDouble, except IEC_TIME, which decodes the raw registers as a date and time.
 */
package com.garvolin.lib.modbus.table;

import com.garvolin.lib.modbus.spec.MbModbusType;
import com.garvolin.lib.modbus.types.MbDateAndTime;
import com.garvolin.lib.utils.Offset;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Map;

public class MbFieldInReg extends MbField {

	// =========================================================================
	// STATIC ATTRIBUTES
	// =========================================================================
	private static final NumberFormat DEFAULT_DECIMAL_FORMAT = new DecimalFormat("#.###");

	// =========================================================================
	// ATTRIBUTES
	// =========================================================================
	protected final int[] mRegsCache;
	/**
	 * Set on every read; a U16 reading 0xFFFF or an S16 reading 0x8000 marks the value invalid.
	 */
	private boolean mIsDataValid;

	// =========================================================================
	// CONSTRUCTORS
	// =========================================================================
	public MbFieldInReg(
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

		// Each register starts as 0xFFFF, so the raw cache is all-ones until the first read.
		mRegsCache = new int[userType.getRegisterCount()];
		for (int i = 0; i < mRegsCache.length; i++) {
			mRegsCache[i] = 0xFFFF;
		}

	}

	// =========================================================================
	// PUBLIC METHODS
	// =========================================================================
	@Override
	public MbModbusType getModbusType() { return MbModbusType.IN_REG; }

	
	@Override
	public void setRegsFromCache(int[] regs, Offset offset) {
		// Copies the cache into the destination at the cursor position and moves the cursor past
		// these registers for the next field.
		System.arraycopy(mRegsCache, 0, regs, offset.getValuePostIncrement(mRegsCache.length), mRegsCache.length);
	}

	@Override
	public void setRegsFromCache(boolean[] regs, Offset offset) {
		LOG.info("Not implemented");
	}

	@Override
	public void setCacheFromRegs(int[] regs, Offset offset, final boolean _generateEvents) {
		// On the first differing register the whole slice is copied and observers are told once;
		// unchanged data triggers no notification.
		for (int i = 0; i < mRegsCache.length; i++) {
			if (regs[offset.getValue() + i] != mRegsCache[i]) {
				System.arraycopy(regs, offset.getValue(), mRegsCache, 0, mRegsCache.length);
				this.onCacheChanged();
				break;
			}
		}
		// The cursor advances even when nothing changed, keeping the next field aligned with its
		// slice.
		offset.increment(mRegsCache.length);
		// Only the low 16 bits of the first register are tested, so the check works whether the
		// stored int is sign-extended or not.
		if ((this.getUserType() == MbUserType.U16)
				&& ((0xFFFF & mRegsCache[0]) == 0xFFFF)) {
			mIsDataValid = false;
		} else if ((this.getUserType() == MbUserType.S16)
				&& ((0xFFFF & mRegsCache[0]) == 0x8000)) {
			mIsDataValid = false;
		} else {
			mIsDataValid = true;
		}
		if (_generateEvents)
			this.mEventRead.notifyObservers();
	}

	@Override
	public void setCacheFromRegs(boolean[] regs, Offset offset,	boolean _generateEvents) {
		LOG.info("Not implemented");
	}

	@Override
	public double getCacheAsDouble() {
		int fieldsCount = mRegsCache.length;
		// Three registers are 48 bits, which fits within the 53 bits a double holds exactly.
		if (fieldsCount > 3) {
			LOG.warning("The modbus fields count exceeds the maximum value representable usign a double type (my 53bits)");
			fieldsCount = 3;
		}
		double value = 0;
		for (int i = 0; i < fieldsCount; i++) {
			int reg = mRegsCache[i];
			if (!this.getUserType().isSigned())
				reg = reg & 0xFFFF; // making unsigned
			// Example: U32 registers [0x0001, 0x0002] give (1 << 16) + 2 = 65538; with a step of
			// 0.1 the result is 6553.8.
			value += (long) reg << (16 * (fieldsCount - i - 1));
		}
		value *= getUserValueStep();
		return value;
	}

	@Override
	public void setCacheFromDouble(double value) {
		int fieldsCount = mRegsCache.length;
		if (fieldsCount > 3) {
			LOG.info("The modbus fields count exceeds the maximum value representable usign a double type (my 53bits)");
			fieldsCount = 3;
		}
		// Example: 6553.8 with step 0.1 gives round(65538.0) = 65538, which the loop splits into
		// [0x0001, 0x0002].
		long value2 = Math.round(value / getUserValueStep());
		for (int i = 0; i < mRegsCache.length; i++) {
			// Shifting by 16 times the registers remaining puts the most significant word in index
			// 0, matching getCacheAsDouble.
			int value3 = (int) (value2 >> (16 * (fieldsCount - i - 1)));
			if (!this.getUserType().isSigned())
				value3 = value3 & 0xFFFF;// making unsigned
			mRegsCache[i] = value3;
		}
		this.mEventWrite.notifyObservers();
	}

	@Override
	public String getCacheAsString() {
		// Returns an empty string until a valid read, so the UI shows nothing rather than an
		// initial or sentinel value.
		if (!this.isDataValid())
			return "";
		else if (this.getUserType() == MbUserType.IEC_TIME)
			return new MbDateAndTime(this.getRegsCache()).toString();
		else
			return this.formatDouble(this.getCacheAsDouble());
	}
	
	@Override
	public String formatDouble(final double value) {
		switch (this.getUserType()) {
		case STRING_MAP:
			// The numeric code always leads, so 3 with entry "Fault" gives "3:Fault" and a missing
			// entry gives "3:".
			String str = (int) value + ":";
			final Object entry = this.getStringsMap().get((int) value);
			final String str2 = (entry != null) ? entry.toString() : null;
			if (str2 != null)
				str = str + str2;
			return str;
		case U16:
		case U32: 
		case S16: 
		case S32:
			// The unit follows with no space, so 12.5 with unit "V" gives "12.5V"; 1.23456 is
			// rounded to "1.235".
			return DEFAULT_DECIMAL_FORMAT.format(value) + this.getLocaleUnit();
		case TCS:
		case IEC_TIME:
		default:
			return "";
		}
	}

	@Override
	public boolean isDataValid() 	{
		return mIsDataValid;
	}

}
