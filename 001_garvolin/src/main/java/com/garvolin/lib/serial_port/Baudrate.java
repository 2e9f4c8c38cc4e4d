package com.garvolin.lib.serial_port;

public enum Baudrate
{
	BAUDRATE_1200("1200", 1200),
	BAUDRATE_2400("2400", 2400),
	BAUDRATE_4800("4800", 4800),
	BAUDRATE_9600("9600", 9600),
	BAUDRATE_19200("19200", 19200),
	BAUDRATE_38400("38400", 38400),
	BAUDRATE_57600("57600", 57600),
	BAUDRATE_115200("115200", 115200);

	private final String	mString;
	private final int		mValue;

	private Baudrate(String str, int value)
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
