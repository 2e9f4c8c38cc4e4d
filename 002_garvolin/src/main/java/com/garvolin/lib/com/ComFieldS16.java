package com.garvolin.lib.com;

import com.garvolin.lib.utils.Converter;
import com.garvolin.lib.utils.Offset;

/**
 * ComField represents a 16bit signed number and can be serialized within a byte array as an S16 value.
 */
public class ComFieldS16 extends ComField
{
    /**
     * Held as an int; setValue does not check the signed 16 bit range of -32768 to 32767 before
     * handing the value to Converter.
     */
    private int mValue = 0;

    /**
     * Create field with default value 0.
     */
    public ComFieldS16()
    {
    }

    /**
     * Create field with initial value
     */
    public ComFieldS16(int initialValue)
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
        Converter.setS16(mValue, dst, offset);
    }

    @Override
    public void deserialize(byte[] src, Offset offset)
    {
        mValue = Converter.getS16(src, offset);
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
