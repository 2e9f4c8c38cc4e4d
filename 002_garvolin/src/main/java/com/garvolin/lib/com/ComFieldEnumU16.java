package com.garvolin.lib.com;

import com.garvolin.lib.utils.Converter;
import com.garvolin.lib.utils.Offset;

/**
 * ComField represents an enum value and can be serialized within a byte array as an U16 value.
 * The enum must implement the IComEnum interface in order to be (de)serialized properly.
 */
public class ComFieldEnumU16<T extends Enum<?> & IComEnum<T>> extends ComField
{
    /**
     * Must not be null: serialize calls getValue on it and deserialize calls lookup on it.
     */
    private T mValue;

    /**
     * Create field with initial value.
     * @param initialValue Factory for the enum, eg. YourEnum.LOWEST_VALUE
     */
    public ComFieldEnumU16(T initialValue)
    {
        mValue = initialValue;
    }

    @Override
    public int getSerializedBytesLen()
    {
        return 2;
    }

    @Override
    public void serialize(byte[] dst, Offset offset)
    {
        Converter.setU16(mValue.getValue(), dst, offset);
    }

    @Override
    public void deserialize(byte[] src, Offset offset)
    {
        // Whatever lookup returns for an unknown number becomes the value; a null result makes the
        // next serialize throw NullPointerException.
        mValue = mValue.lookup(Converter.getU16(src, offset));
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
