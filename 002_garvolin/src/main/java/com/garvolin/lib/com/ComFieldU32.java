package com.garvolin.lib.com;

import com.garvolin.lib.utils.Converter;
import com.garvolin.lib.utils.Offset;

/**
 * ComField represents a 32bit unsigned number and can be serialized within a byte array as an U32 value.
 */
public class ComFieldU32 extends ComField
{
    /**
     * A long, because the range 0 to 4294967295 exceeds the int maximum of 2147483647.
     */
    private long mValue = 0;

    /**
     * Create field with default value 0.
     */
    public ComFieldU32()
    {
    }

    /**
     * Create field with initial value
     */
    public ComFieldU32(long initialValue)
    {
        mValue = initialValue;
    }

    @Override
    public int getSerializedBytesLen()
    {
        // Always four bytes, whatever the value.
        return 4;
    }

    @Override
    public void serialize(byte[] dst, Offset offset)
    {
        Converter.setU32(mValue, dst, offset);
    }

    @Override
    public void deserialize(byte[] src, Offset offset)
    {
        mValue = Converter.getU32(src, offset);
    }

    public long getValue()
    {
        return mValue;
    }

    public void setValue(long value)
    {
        mValue = value;
    }

    @Override
    public String toString()
    {
        return "" + mValue;
    }
}
