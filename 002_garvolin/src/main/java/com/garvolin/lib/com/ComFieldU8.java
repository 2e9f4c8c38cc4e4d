package com.garvolin.lib.com;

import com.garvolin.lib.utils.Converter;
import com.garvolin.lib.utils.Offset;

/**
 * ComField represents a 8bit unsigned number and can be serialized within a byte array as an U8 value.
 */
public class ComFieldU8 extends ComField
{
    /**
     * An int, because the range 0 to 255 exceeds Java's signed byte, whose maximum is 127.
     */
    private int mValue = 0;

    /**
     * Create field with default value 0.
     */
    public ComFieldU8()
    {
    }

    /**
     * Create field with initial value
     */
    public ComFieldU8(int initialValue)
    {
        mValue = initialValue;
    }

    @Override
    public int getSerializedBytesLen()
    {
        // Always one byte, whatever the value.
        return 1;
    }

    @Override
    public void serialize(byte[] dst, Offset offset)
    {
        Converter.setU8(mValue, dst, offset);
    }

    @Override
    public void deserialize(byte[] src, Offset offset)
    {
        mValue = Converter.getU8(src, offset);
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
