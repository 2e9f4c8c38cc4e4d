/*
 * Flow control modes with display labels; the values 0, 1, 2, 4 and 8 are distinct bits, so
 * several modes can be combined with bitwise OR.
 */
package com.garvolin.lib.serial_port;

public enum FlowControl {
	FLOWCONTROL_NONE(		"None", 		0),
	FLOWCONTROL_RTSCTS_IN(	"RTS/CTS in", 	1),
	FLOWCONTROL_RTSCTS_OUT(	"RTS/CTS out", 	2),
	FLOWCONTROL_XONXOFF_IN(	"XON/XOFF in", 	4),
	FLOWCONTROL_XONXOFF_OUT("XON/XOFF out", 8);
	
	private final String mString;
	private final int mValue;
	
	FlowControl( String text, int value ) {
		mString = text;
		mValue = value;
	}
	
	public int getValue() {
		return mValue;
	}
	
	public String toString() {
		return mString;
	}
}
