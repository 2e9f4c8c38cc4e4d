/*
 * Parses S-record (S19) text into contiguous memory segments. Each line is hex-decoded and
 * checksum-checked, and only S3 records, which carry 32-bit addresses, add bytes. A record that
 * continues right after the current segment's end extends that segment, while any other address
 * starts a new one. The File overload opens the file and delegates to the stream overload, and
 * both return an empty list on error.
 */
package com.garvolin.lib.devices.firmware;

import com.garvolin.lib.log.Logger;
import com.garvolin.lib.utils.Converter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FwUtils
{
    static final Logger LOG = Logger.getLogger(FwUtils.class);

    /**
     * Identifies a record by its first two characters, ignoring case; unrecognised prefixes map to
     * UNDEFINED.
     */
    private enum S19RecordType
    {
        BLOCK_HEADER("S0"),
        DATA_SEQUENCE_16("S1"),
        DATA_SEQUENCE_24("S2"),
        DATA_SEQUENCE_32("S3"),
        RECORD_COUNT_2B("S5"),
        RECORD_COUNT_3B("S6"),
        END_OF_BLOCK_1("S7"),
        END_OF_BLOCK_2("S8"),
        END_OF_BLOCK_3("S9"),
        UNDEFINED("");

        private String mString;

        S19RecordType(String str)
        {
            mString = str;
        }

        public static S19RecordType getFromString(String name)
        {
            for (S19RecordType element : S19RecordType.values())
            {
                if (element.mString.compareToIgnoreCase(name) == 0)
                {
                    return element;
                }
            }
            return UNDEFINED;
        }
    }

    /**
     * One run of consecutive bytes; the start address stays -1 until the parser sets it from the
     * first S3 record placed in it.
     */
    public static class MemorySegment
    {

        private long mStartAddress;
        private ByteArrayOutputStream mMemoryArray;

        public MemorySegment()
        {
            mStartAddress = -1;
            mMemoryArray = new ByteArrayOutputStream();
        }

        public long getStartAddress()
        {
            return mStartAddress;
        }

        public byte[] getMemoryByteArray()
        {
            // toByteArray returns a fresh copy, so callers cannot change the segment's buffer
            // through it.
            return mMemoryArray.toByteArray();
        }

        @Override
        public String toString()
        {
            // For example, 2048 bytes at 0x08008000 print as "StartAdrr: 0x08008000, Size:
            // 2.000kB".
            return String.format("StartAdrr: 0x%08X, Size: %.3fkB", mStartAddress, mMemoryArray.size() / 1024.0);
        }
    }

    public static List<MemorySegment> parseS19(File file)
    {
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(file);
            return parseS19(fis);
        }
        catch (Exception e)
        {
            // A file that cannot be opened is logged and yields an empty list, the same result as
            // a parse failure.
            LOG.info(e);
            return new ArrayList<MemorySegment>();
        }
        finally
        {
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (IOException e)
                {
                    LOG.info(e);
                }
            }
        }
    }

    /**
     * A bad hex digit, short line or checksum error stops parsing and gives no segments, as an
     * unreadable file does.
     */
    public static List<MemorySegment> parseS19(InputStream is)
    {
        List<MemorySegment> segments = new ArrayList<MemorySegment>();
        try
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;
            MemorySegment actualSegment = null;
            while ((line = reader.readLine()) != null)
            {
                if (line.length() <= 0)
                {
                    continue;
                }

                S19RecordType recordType = S19RecordType.getFromString(line.substring(0, 2));
                // The count covers the address, data and checksum bytes, and it is also the
                // starting value of the checksum sum.
                int bytesCount = Integer.parseInt(line.substring(2, 4), 16);
                byte[] data = new byte[bytesCount];
                int checkSum = bytesCount;

                for (int i = 0; i < bytesCount; i++)
                {
                    String strByte = line.substring(4 + (i * 2), 4 + (i * 2) + 2);
                    int value = Integer.parseInt(strByte, 16);
                    data[i] = (byte) value;
                    checkSum += value & 0xFF;
                }
                // The sum of the count and every byte, checksum included, must end in 0xFF; for
                // "S1030000FC" that is 3 + 0 + 0 + 0xFC = 0xFF.
                if ((checkSum & 0xFF) != 0xFF)
                {
                    throw new IOException("Checksum error");
                }

                switch (recordType)
                {
                    case DATA_SEQUENCE_32:
                        // The first four data bytes are the big-endian address, so 08 00 80 00
                        // gives 0x08008000. The top byte is shifted as a long so that values of
                        // 0x80 or more cannot wrap into the int sign bit.
                        long address = Converter.getU8(data[3]);
                        address += Converter.getU8(data[2]) << 8;
                        address += Converter.getU8(data[1]) << 16;
                        address += ((long) Converter.getU8(data[0])) << 24;

                        // new segment is created if address is not sequential
                        boolean createNewSegment = false;
                        if (actualSegment == null)
                        {
                            createNewSegment = true;
                        }
                        else
                        {
                            // A segment starting at 0x08008000 that holds 16 bytes continues only
                            // with a record at 0x08008010. A gap, an overlap or a backward jump
                            // opens a new segment, even over addresses already stored.
                            if ((actualSegment.mStartAddress + actualSegment.mMemoryArray.size()) != address)
                            {
                                createNewSegment = true;
                            }
                        }
                        if (createNewSegment)
                        {
                            actualSegment = new MemorySegment();
                            segments.add(actualSegment);
                            actualSegment.mStartAddress = address;
                        }
                        // skip the 4 address bytes and the trailing checksum byte
                        for (int i = 4; i < (bytesCount - 1); i++)
                        {
                            // With a count of 0x15 (21) this copies indices 4 to 19, which are the
                            // 16 data bytes.
                            actualSegment.mMemoryArray.write(data[i]);
                        }
                        break;
                    // S0, S1, S2, count, end and unknown records are checksum-checked but
                    // otherwise ignored, so S1 and S2 data never reaches a segment.
                    default:
                        break;
                }
            }
            // Closing the reader also closes the stream the caller passed in.
            reader.close();
        }
        catch (Exception e)
        {
            LOG.info(e);
            return new ArrayList<MemorySegment>();
        }
        return segments;
    }
}
