package com.garvolin.lib.com;

import com.garvolin.lib.utils.Converter;
import com.garvolin.lib.utils.Offset;

/**
 * ComField represents a string which should be (de)serialized within a byte array.
 */
public class ComFieldString extends ComField
{
    /**
     * This empty default is what the maxLen-only constructor leaves in place.
     */
    private String mValue = "";
    private final int mMaxLen;

    /**
     * Creates a string field with a defined maximum string length.
     * @param initialValue  Initial value of the string
     * @param maxLen        The maximum length of the string in bytes.
     */
    public ComFieldString(String initialValue, int maxLen)
    {
        // The value is stored as given; null is not replaced by "".
        mValue = initialValue;
        mMaxLen = maxLen;
    }

    /**
     * Creates a string field with a defined maximum string length and an empty string.
     * @param maxLen        The maximum length of the string in bytes.
     */
    public ComFieldString(int maxLen)
    {
        mMaxLen = maxLen;
    }

    @Override
    public int getSerializedBytesLen()
    {
        // The width is always mMaxLen, never the string's own length, so messages holding this
        // field keep a fixed layout.
        return mMaxLen;
    }

    @Override
    public void serialize(byte[] dst, Offset offset)
    {
        Converter.setString(mValue, dst, offset, mMaxLen);
    }

    @Override
    public void deserialize(byte[] src, Offset offset)
    {
        mValue = Converter.getString(src, offset, mMaxLen);
    }

    public String getValue()
    {
        return mValue;
    }

    public void setValue(String value)
    {
        mValue = value;
    }

    @Override
    public String toString()
    {
        return mValue;
    }
}
