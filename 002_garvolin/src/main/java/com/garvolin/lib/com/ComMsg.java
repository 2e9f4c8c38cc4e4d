package com.garvolin.lib.com;

import com.garvolin.lib.utils.Offset;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ComMsg is a container for ComFields. It allows to easily serialize the contained
 * ComFields at once and deserialize them back to their internal state (attributes).
 * ComFields can be added to ComMsg by using the addFields method. Because of implementation
 * reasons the fields should be members of the derived ComMsg class if accessed.
 * On deserialization, all contained ComFields will be updated internally.
 */
public abstract class ComMsg
{
    /**
     * The order of this list is the wire order: serialize, deserialize and the length sum all walk
     * it front to back.
     */
    private List<ComField> mFields = new ArrayList<>();

    /**
     * Serialize all contained ComFields into a byte array from the offset to the offset+sizeof_ComFields
     * @param dst Byte array into which the ComFields should be serialized
     * @param offset Offset within the byte aray where the first ComField should be serialized
     * @return Itself
     */
    public ComMsg serialize(byte[] dst, Offset offset)
    {
        // All fields receive the same Offset instance in turn; each field decides where within dst
        // it writes.
        for (ComField field: this.getFields())
        {
            field.serialize(dst, offset);
        }
        return this;
    }

    /**
     * Deserialize all contained ComFields from a byte array from the offset to offset+sizeof_ComFields
     * @param src Byte array which should be deserialized
     * @param offset Offset of the first ComField within the byte array
     * @return Itself
     */
    public ComMsg deserialize(byte[] src, Offset offset)
    {
        for (ComField field: this.getFields())
        {
            // Fields are overwritten in place, so members of the derived class see the new values
            // without reassignment.
            field.deserialize(src, offset);
        }
        return this;
    }

    /**
     * @return The summed length of all contained fields in bytes, not equal to
     * the size of its memory representation.
     */
    public int getSerializedBytesLen()
    {
        int len = 0;
        for (ComField field: this.getFields())
        {
            // With no fields this stays 0, and toByteArray then returns an empty array.
            len += field.getSerializedBytesLen();
        }
        return len;
    }

    /**
     * Serialize the ComMsg and return it as a byte array
     * @return The serialized msg as a byte array.
     */
    public byte[] toByteArray()
    {
        byte[] array = new byte[getSerializedBytesLen()];
        serialize(array, new Offset());

        return array;
    }

    /**
     * @return All contained ComFields as a unmodifiable list which can be iterated like an array
     */
    public List<ComField> getFields()
    {
        // A read-only view, not a copy, so fields added later still appear in it.
        return Collections.unmodifiableList(mFields);
    }

    /**
     * Add ComFields to the ComMsg which will be added to the serialized byte array.
     * ComFields should be members of the derived class as only members are listed by toString.
     * @param fields ComFields to add.
     */
    protected void addFields(ComField... fields)
    {
        // Duplicates and nulls are not rejected; a field added twice is serialized twice, and a
        // null entry fails on the next serialize.
        for (ComField field: fields)
        {
            mFields.add(field);
        }
    }

    /**
     * Lists the names and values of all ComField members, starting at the root of the class hierarchy.
     */
    @Override
    public String toString()
    {
        String result = "";
        List<Class<?>> hierarcy = new ArrayList<>();
        hierarcy.add(this.getClass());

        while (true)
        {
            // Inserting each superclass at index 0 puts the root class first; the loop ends after
            // Object, whose superclass is null.
            Class<?> parentClass = hierarcy.get(0).getSuperclass();
            if (parentClass == null) break;
            hierarcy.add(0, parentClass);
        }

        for (Class<?> h: hierarcy)
        {
            for (Field field : h.getDeclaredFields())
            {
                try
                {
                    // Needed to read private members; only ComField values are listed, so fields
                    // that are not kept as members never appear.
                    field.setAccessible(true);
                    Object value = field.get(this);
                    if (value instanceof ComField)
                    {
                        result += "" + (field.getName() + ": " + value.toString() + ", ");
                    }
                }
                catch(Exception e)
                {
                    // A field that cannot be read is reported and skipped; the output keeps a
                    // trailing ", " after the last entry.
                    e.printStackTrace();
                }
            }
        }

        return result;
    }
}
