package com.garvolin.lib.com;

import com.garvolin.lib.utils.Converter;
import com.garvolin.lib.utils.Offset;

/**
 * ComField represents an enum value and can be serialized within a byte array as an U8 value.
 * The enum must implement the IComEnum interface in order to be (de)serialized properly.
 */
public class ComFieldEnumU8<T extends Enum<?> & IComEnum<T>> extends ComField
{
    /**
     * Must not be null, since both serialize and deserialize call methods on the current constant.
     */
    private T mValue;

    /**
     * Create field with initial value.
     * @param initialValue Factory for the enum, eg. YourEnum.LOWEST_VALUE
     */
    public ComFieldEnumU8(T initialValue)
    {
        mValue = initialValue;
    }

    @Override
    public int getSerializedBytesLen()
    {
        return 1;
    }

    @Override
    public void serialize(byte[] dst, Offset offset)
    {
        Converter.setU8(mValue.getValue(), dst, offset);
    }

    @Override
    public void deserialize(byte[] src, Offset offset)
    {
        // The current constant serves as the receiver of lookup; its result replaces the value
        // even if it is null.
        mValue = mValue.lookup(Converter.getU8(src, offset));
    }

    public T getValue()
    {
        return mValue;
    }

    public void setValue(T value)
    {
        mValue = value;
    }

    @Override
    public String toString()
    {
        return "" + mValue;
    }
}
