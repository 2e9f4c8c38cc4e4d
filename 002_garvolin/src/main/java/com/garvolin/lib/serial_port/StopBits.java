/*
 * Stop bit settings; getValue gives the integer passed to the port, and toString gives the
 * readable label.
 */
package com.garvolin.lib.serial_port;

public enum StopBits
{
	STOPBITS_1("1", 1),
	STOPBITS_2("2", 2),
	STOPBITS_1_5("1.5", 3),;

	private final String	mString;
	private final int		mValue;

	private StopBits(String str, int value)
	{
		mString = str;
		mValue = value;
	}

	public int getValue()
	{
		return mValue;
	}

	@Override
	public String toString() {
		return mString;
	}
}
