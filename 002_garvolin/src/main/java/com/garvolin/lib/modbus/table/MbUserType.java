/*
 * Lists the value types a table column can name, with the number of Modbus registers each spans
 * and whether it is signed. lookup matches constant names ignoring case and falls back to
 * UNDEFINED, which spans 0 registers.
 */
package com.garvolin.lib.modbus.table;

public enum MbUserType {

	U16(1, false),
	S16(1, true),
	U32(2, false),
	S32(2, true),
	IEC_TIME(4, false),
	TCS(1, false),
	TCD(2, false),
	STRING_MAP(1, false),
	BITFIELD(1, false),
	UNDEFINED(0, false);

	public static MbUserType lookup(String name) {
		for(MbUserType element : values()) {
			if(name.compareToIgnoreCase(element.toString())==0) {
				return element;
			}
		}
		return UNDEFINED;
	}

	private final int mRegisterCount;
	private final boolean mIsSigned;

	private MbUserType(int registerCount, boolean isSigned) {
		mRegisterCount = registerCount;
		mIsSigned = isSigned;
	}

	public int getRegisterCount() {
		return mRegisterCount;
	}

	public boolean isSigned() {
		return mIsSigned;
	}
}
