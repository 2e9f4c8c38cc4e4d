package com.garvolin.lib.modbus.table;

/**
 * One entry of a field's string map: the value the device holds and the text shown for it.
 */
public class MbStringMapEntry {

	private final int mValue;
	private final String mString;

	public MbStringMapEntry(int value, String string) {
		mValue = value;
		mString = string;
	}

	public int getValue() {
		return mValue;
	}

	public String getString() {
		return mString;
	}

	@Override
	public String toString() {
		return mString;
	}
}
