package com.garvolin.lib.serial_port;

public enum DataBits
{
	DATABITS_5("5", 5),
	DATABITS_6("6", 6),
	DATABITS_7("7", 7),
	DATABITS_8("8", 8);

	private final String	mString;
	private final int		mValue;

	private DataBits(String str, int value)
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
