package com.garvolin.lib.com;

import com.garvolin.lib.utils.Converter;
import com.garvolin.lib.utils.Offset;

/**
 * ComField represents a 16bit unsigned number and can be serialized within a byte array as an U16 value.
 */
public class ComFieldU16 extends ComField
{
    /**
     * An int, because the range 0 to 65535 exceeds Java's signed short, whose maximum is 32767.
     */
    private int mValue = 0;

    /**
     * Create field with default value 0.
     */
    public ComFieldU16()
    {
    }

    /**
     * Create field with initial value
     */
    public ComFieldU16(int initialValue)
    {
        mValue = initialValue;
    }

    @Override
    public int getSerializedBytesLen()
    {
        // Always two bytes, whatever the value.
        return 2;
    }

    @Override
    public void serialize(byte[] dst, Offset offset)
    {
        Converter.setU16(mValue, dst, offset);
    }

    @Override
    public void deserialize(byte[] src, Offset offset)
    {
        mValue = Converter.getU16(src, offset);
    }

    public int getValue()
    {
        return mValue;
    }

    public void setValue(int value)
    {
        mValue = value;
    }

    @Override
    public String toString()
    {
        return "" + mValue;
    }
}
