/*
 * Parity modes, each with a display label from toString and a number from getValue, which
 * SerialPortJssc passes to the driver.
 */
package com.garvolin.lib.serial_port;

public enum Parity {
	PARITY_NONE(	"None",		0),
	PARITY_ODD(		"Odd",		1),
	PARITY_EVEN(	"Even",		2),
	PARITY_MARK(	"Mark",		3),
	PARITY_SPACE(	"Space",	4);

	private final String mString;
	private final int mValue;
	
	Parity( String text, int value ) {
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
