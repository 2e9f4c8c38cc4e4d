package com.garvolin.lib.com;

import com.garvolin.lib.utils.Converter;
import com.garvolin.lib.utils.Offset;

/**
 * ComField represents a 8bit signed number and can be serialized within a byte array as an S8 value.
 */
public class ComFieldS8 extends ComField
{
    /**
     * Held as an int; setValue does not check the signed 8 bit range of -128 to 127 before handing
     * the value to Converter.
     */
    private int mValue = 0;

    /**
     * Create field with default value 0.
     */
    public ComFieldS8()
    {
    }

    /**
     * Create field with initial value
     */
    public ComFieldS8(int initialValue)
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
        Converter.setS8(mValue, dst, offset);
    }

    @Override
    public void deserialize(byte[] src, Offset offset)
    {
        mValue = Converter.getS8(src, offset);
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
