package com.garvolin.lib.com;

import com.garvolin.lib.utils.Offset;

/**
 * ComField represents an byte array.
 */
public class ComFieldByteArray extends ComField
{
    /**
     * Final and fixed in length: every setter copies into this array, so the serialized width
     * never changes after construction.
     */
    private final byte[] mValue;

    /**
     * Creates an byte array with a defined maximum size. The size can not change further on.
     */
    public ComFieldByteArray(int len)
    {
        mValue = new byte[len];
    }

    @Override
    public int getSerializedBytesLen()
    {
        return mValue.length;
    }

    @Override
    public void serialize(byte[] dst, Offset offset)
    {
        System.arraycopy(mValue, 0, dst, offset.getValuePostIncrement(mValue.length), mValue.length);
    }

    @Override
    public void deserialize(byte[] src, Offset offset)
    {
        System.arraycopy(src, offset.getValuePostIncrement(mValue.length), mValue, 0, mValue.length);
    }

    public byte[] getValue()
    {
        // Returns the internal array itself, so writes by the caller change the field directly.
        return mValue;
    }

    /** Sets the bytes of the byte array at offset 0 of the source byte-array. */
    public void setValue(byte[] value)
    {
        // Copies exactly mValue.length bytes; a shorter source makes System.arraycopy throw
        // IndexOutOfBoundsException.
        System.arraycopy(value, 0, this.mValue, 0, mValue.length);
    }

    /** Sets the bytes of the byte array at a defined offset of the source byte-array. */
    public void setValue(byte[] value, int offset)
    {
        System.arraycopy(value, offset, this.mValue, 0, mValue.length);
    }

    /** Sets <i>maxLen</i> bytes of the byte array at a defined offset of the source byte-array. */
    public void setValue(byte[] value, int offset, int maxLen)
    {
        // With a length of 8 and maxLen 3, bytes 0 to 2 are copied and bytes 3 to 7 are zeroed.
        if (maxLen >= mValue.length)
        {
            System.arraycopy(value, offset, this.mValue, 0, mValue.length);
        }
        else
        {
            System.arraycopy(value, offset, this.mValue, 0, maxLen);
            for (int i = maxLen; i < mValue.length; ++i) mValue[i] = 0;
        }
    }

    @Override
    public String toString()
    {
        return "" + mValue;
    }
}
