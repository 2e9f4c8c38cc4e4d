package com.garvolin.lib.com;

import com.garvolin.lib.utils.Converter;
import com.garvolin.lib.utils.Offset;

/**
 * ComField represents a boolean and can be serialized within a byte array as an U8 value.
 * 0 = false
 * 1 = true
 */
public class ComFieldBool extends ComField
{
    /**
     * Defaults to false, so a field built with the no-argument constructor always serializes a
     * defined value.
     */
    private boolean mValue = false;

    /**
     * Create field with default value false.
     */
    public ComFieldBool()
    {
    }

    /**
     * Create field with initial value
     */
    public ComFieldBool(boolean initialValue)
    {
        mValue = initialValue;
    }

    @Override
    public int getSerializedBytesLen()
    {
        // Fixed width of one byte whatever the value; ComMsg sums these widths to size its buffer.
        return 1;
    }

    @Override
    public void serialize(byte[] dst, Offset offset)
    {
        Converter.setBool(mValue, dst, offset);
    }

    @Override
    public void deserialize(byte[] src, Offset offset)
    {
        mValue = Converter.getBool(src, offset);
    }

    public boolean getValue()
    {
        return mValue;
    }

    public void setValue(boolean value)
    {
        mValue = value;
    }

    @Override
    public String toString()
    {
        return "" + mValue;
    }
}
