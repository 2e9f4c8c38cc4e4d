package com.garvolin.lib.com;

import com.garvolin.lib.utils.Offset;

/**
 * A com field assigned to a msg class can be serialized to a byte array and
 * deserialized from a byte array back to its original instance. This class
 * must be derived to implement the serialize and deserialize methods for a
 * certain field instance and to extend it's functionality.
 */
public abstract class ComField
{
    /**
     * @return The length of the field within the serialized byte array in bytes.
     */
    public abstract int getSerializedBytesLen();

    /**
     * Serialize the field into a byte array.
     * @param dst       Byte array which should the field to be serialized into.
     * @param offset    The offset within the byte array where the field has to be serialized.
     */
    public abstract void serialize(byte[] dst, Offset offset);

    /**
     * Deserialize the field from a byte array.
     * @param src       Byte array which should be deserialized.
     * @param offset    The offset within the byte array at which the field can be found.
     */
    public abstract void deserialize(byte[] src, Offset offset);
}
