/*
 * Decodes one event record from a block of Modbus input-register values into an index, an
 * identifier, a date-time and two floats. The constructor consumes ten 16-bit registers starting
 * at the caller's Offset and advances that Offset, so several records can be decoded one after
 * another from the same buffer. It first splits each register into high and low bytes, then reads
 * every field at a fixed byte position. toString joins the fields into one line for logging.
 */
package com.garvolin.lib.modbus.event;

import com.garvolin.lib.modbus.types.MbDateAndTime;
import com.garvolin.lib.utils.Converter;
import com.garvolin.lib.utils.Offset;

public class MbEventRecord
{
    /**
     * Twenty bytes equal REG_COUNT registers of two bytes each, so the two constants must change
     * together.
     */
    public static final int BYTE_LEN = 20;
    public static final int REG_COUNT = 10;

    //--------------------------------------------------------------------------------------------------------------------------
    private int mIdentifier;
    private int mIdx;
    private final MbDateAndTime mDateAndTime = new MbDateAndTime();
    private float mValue1;
    private float mValue2;
    //--------------------------------------------------------------------------------------------------------------------------

    //==========================================================================================================================
    public MbEventRecord(int[] buffer, Offset offset)
    {
        // The buffer must hold REG_COUNT values from the current offset on; otherwise the array
        // read throws, and the Offset has already been advanced past the registers read so far.
        byte data[] = new byte[BYTE_LEN];

        // converte os registradores (big-endian) em bytes
        for (int i=0; i<(data.length/2); i++) {
            int temp = buffer[offset.getValue()];
            offset.increment(1);
            // The high byte comes first (big-endian), so register 0x1234 becomes data 0x12 then
            // 0x34, and each cast keeps only the low eight bits.
            data[(i * 2)] = (byte)(temp >> 8);
            data[(i * 2)+1] = (byte)(temp & 0xFF);
        }

        // Bytes 0-1 give an unsigned index from 0 to 65535, and the masks undo sign extension:
        // data[0] = (byte)0xFF is -1, shifted it is -256, and masked it becomes 0xFF00.
        setIdx(((data[0] << 8) & 0xFF00) + (data[1] & 0xFF));
        // Bytes 2-3 form the identifier in the same unsigned way; MbEvents treats an identifier of
        // zero as an empty table entry.
        setIdentifier(((data[2] << 8) & 0xFF00) + (data[3] & 0xFF));

        // The date-time is read from byte 4 on, and the bytes up to 12 sit between the identifier
        // and the first float.
        getDateAndTime().setFieldsFromArray(data, 4);

        // The two floats are read at byte offsets 12 and 16, which leaves four bytes for each up
        // to BYTE_LEN.
        setValue1(Converter.getFloat(data, 12));
        setValue2(Converter.getFloat(data, 16));
    }
    //==========================================================================================================================

    //==========================================================================================================================
    public int getIdx()
    {
        return mIdx;
    }
    public void setIdx(int idx)
    {
        this.mIdx = idx;
    }
    //==========================================================================================================================

    //==========================================================================================================================
    public int getIdentifier()
    {
        return mIdentifier;
    }
    public void setIdentifier(int identifier)
    {
        this.mIdentifier = identifier;
    }
    //==========================================================================================================================

    //==========================================================================================================================
    public MbDateAndTime getDateAndTime()
    {
        return mDateAndTime;
    }
    //==========================================================================================================================

    //==========================================================================================================================
    public float getValue1()
    {
        return mValue1;
    }
    public void setValue1(float value1)
    {
        this.mValue1 = value1;
    }
    //==========================================================================================================================

    //==========================================================================================================================
    public float getValue2()
    {
        return mValue2;
    }
    public void setValue2(float value2)
    {
        this.mValue2 = value2;
    }
    //==========================================================================================================================

    //==========================================================================================================================
    @Override
    public String toString()
    {
        String str = "";

        str += String.format("Idx: %d", getIdx());
        str += ", ";
        // The identifier is shown as four hex digits, for example 0x001A.
        str += String.format("Identifier: 0x%04X", getIdentifier());
        str += ", ";
        str += "Date: " + getDateAndTime().toString();
        str += ", ";
        str += "Value1: " + getValue1();
        str += ", ";
        str += "Value2: " + getValue2();

        return str;
    }
    //==========================================================================================================================
}
