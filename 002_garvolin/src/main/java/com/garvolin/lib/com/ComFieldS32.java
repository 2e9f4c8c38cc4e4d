package com.garvolin.lib.com;

import com.garvolin.lib.utils.Converter;
import com.garvolin.lib.utils.Offset;

/**
 * ComField represents a 32bit signed number and can be serialized within a byte array as an S32 value.
 */
public class ComFieldS32 extends ComField
{
    /**
     * An int covers the signed 32 bit range exactly, so no value needs widening or range checks
     * here.
     */
    private int mValue = 0;

    /**
     * Create field with default value 0.
     */
    public ComFieldS32()
    {
    }

    /**
     * Create field with initial value
     */
    public ComFieldS32(int initialValue)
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
        Converter.setS32(mValue, dst, offset);
    }

    @Override
    public void deserialize(byte[] src, Offset offset)
    {
        mValue = Converter.getS32(src, offset);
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
