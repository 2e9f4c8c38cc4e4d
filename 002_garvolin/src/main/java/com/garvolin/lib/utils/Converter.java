/*
 * Static helpers that read and write little-endian integers, floats, booleans, bit fields and
 * fixed-width ASCII strings in byte arrays, plus hex formatting, zlib compression, stream and file
 * reading, Base64 and small numeric conversions. Most buffer accessors come in pairs: one takes a
 * plain int position and one takes a mutable Offset, which it advances by the number of bytes it
 * used, so a caller can walk a record field by field with a single Offset. The Offset overloads
 * delegate to the int versions, so both share one byte order, with the lowest byte at the lowest
 * index. Apart from the logger, no state is kept between calls.
 */
package com.garvolin.lib.utils;

import com.garvolin.lib.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.Scanner;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class Converter {
    /**
     * Used only to report exceptions caught in compress and decompress.
     */
    static final Logger LOG = Logger.getLogger(Converter.class);

    public static String replaceEscapedUnicode(String text) {
        if (text.contains("\\u")) {
            int from = 0;
            while (true) {
                int idx = text.indexOf("\\u", from);
                if (idx < 0) {
                    break;
                }
                String pre = text.substring(0, idx);
                if (idx + 6 > text.length() || !text.substring(idx + 2, idx + 6).matches("[0-9a-fA-F]{4}")) {
                    from = idx + 2;
                    continue;
                }
                String escaped = text.substring(idx + 2, idx + 6);
                int escapedValue = Integer.parseInt(escaped, 16);
                String unicode = String.format("%c", escapedValue);
                String post = text.substring(idx + 6);
                text = pre + unicode + post;
            }
        }
        return text;
    }

    /**
     * Rounds up to the next multiple: value 13 with multiple 5 gives ceil(2.6) = 3, then 15. A
     * multiple of 0 yields NaN.
     */
    public static double ceilToMultiple(double value, int multiple) {
        double result = Math.ceil(value / multiple);
        return result * multiple;
    }

    /**
     * Same as ceilToMultiple but rounds down: 13 with multiple 5 gives 10.
     */
    public static double floorToMultiple(double value, int multiple) {
        double result = Math.floor(value / multiple);
        return result * multiple;
    }

    /**
     * Reinterprets the four little-endian bytes read by getS32 as IEEE 754 float bits.
     */
    public static float getFloat(byte[] buffer, int offset) {
        return Float.intBitsToFloat(getS32(buffer, offset));
    }

    public static float getFloat(byte[] buffer, Offset offset) {
        float result = Float.intBitsToFloat(getS32(buffer, offset.getValue()));
        offset.increment(4);
        return result;
    }

    /**
     * Rounds by formatting to a pattern of "#." plus one '#' per digit and parsing the text back.
     * With digits 2 the pattern is "#.##", so 3.14159 becomes "3.14" and then 3.14f. Locale.ROOT
     * keeps '.' as the separator so that Float.valueOf can parse the result. The Offset advances
     * by 4, as in the plain read.
     */
    public static float getFloat(byte[] buffer, Offset offset, int digits) {
        float value = getFloat(buffer, offset);
        String format = "#.";
        for (int i = 0; i < digits; i++) {
            format += "#";
        }
        DecimalFormat twoDForm = new DecimalFormat(format, DecimalFormatSymbols.getInstance(Locale.ROOT));
        return Float.valueOf(twoDForm.format(value));
    }

    /**
     * Wraps the position in a throwaway Offset, and the float result is widened to double.
     */
    public static double getFloat(byte[] buffer, int offset, int digits) {
        return getFloat(buffer, new Offset(offset), digits);
    }

    public static void setFloat(float value, byte[] buffer, int offset) {
        setS32(Float.floatToIntBits(value), buffer, offset);
    }

    public static void setFloat(float value, byte[] buffer, Offset offset) {
        setS32(Float.floatToIntBits(value), buffer, offset.getValue());
        offset.increment(4);
    }

    /**
     * Assembles eight bytes, lowest first. Each byte is masked with 0xFF so its sign bit does not
     * spread. From byte 3 on, the value is cast to long before shifting, because an int shift by
     * 24 can produce a negative int, and an int shift by 32 or more wraps modulo 32.
     */
    public static long getS64(byte[] buffer, int offset) {
        long value = 0;
        value = ((buffer[offset + 0]) & 0xFF);
        value += ((buffer[offset + 1]) & 0xFF) << 8;
        value += ((buffer[offset + 2]) & 0xFF) << 16;
        value += ((long) (buffer[offset + 3]) & 0xFF) << 24;
        value += ((long) (buffer[offset + 4]) & 0xFF) << 32;
        value += ((long) (buffer[offset + 5]) & 0xFF) << 40;
        value += ((long) (buffer[offset + 6]) & 0xFF) << 48;
        value += ((long) (buffer[offset + 7]) & 0xFF) << 56;
        return value;
    }

    public static long getS64(byte[] buffer, Offset offset) {
        long result = getS64(buffer, offset.getValue());
        offset.increment(8);
        return result;
    }

    /**
     * Writes the lowest byte first, the mirror of getS64. For example, 0x0102 stores 0x02, 0x01,
     * followed by six zero bytes.
     */
    public static void setS64(long value, byte[] buffer, int offset) {
        buffer[offset] = (byte) (value & 0xFF);
        buffer[offset + 1] = (byte) ((value >> 8) & 0xFF);
        buffer[offset + 2] = (byte) ((value >> 16) & 0xFF);
        buffer[offset + 3] = (byte) ((value >> 24) & 0xFF);
        buffer[offset + 4] = (byte) ((value >> 32) & 0xFF);
        buffer[offset + 5] = (byte) ((value >> 40) & 0xFF);
        buffer[offset + 6] = (byte) ((value >> 48) & 0xFF);
        buffer[offset + 7] = (byte) ((value >> 56) & 0xFF);
    }

    public static void setS64(long value, byte[] buffer, Offset offset) {
        setS64(value, buffer, offset.getValue());
        offset.increment(8);
    }

    /**
     * Returns an unsigned value from 0 to 4294967295 in a long. Byte 3 is shifted as a long so
     * that a top byte of 0xFF yields 4278190080 rather than a negative number.
     */
    public static long getU32(byte[] buffer, int offset) {
        long value = getU8(buffer[offset + 0]);
        value += (getU8(buffer[offset + 1]) << 8);
        value += (getU8(buffer[offset + 2]) << 16);
        value += (long) (getU8(buffer[offset + 3])) << 24;

        return value;
    }

    public static long getU32(byte[] buffer, Offset offset) {
        long result = getU32(buffer, offset.getValue());
        offset.increment(4);
        return result;
    }

    /**
     * Returns a new four-byte little-endian array. Bits of value above bit 31 are dropped.
     */
    public static byte[] u32ToByteArray(long value) {
        byte[] result = new byte[4];
        Converter.setU32(value, result, 0);
        return result;
    }

    public static void setU32(long value, byte[] buffer, int offset) {
        buffer[offset] = (byte) (value & 0xFF);
        buffer[offset + 1] = (byte) ((value >> 8) & 0xFF);
        buffer[offset + 2] = (byte) ((value >> 16) & 0xFF);
        buffer[offset + 3] = (byte) ((value >> 24) & 0xFF);
    }

    public static void setU32(long value, byte[] buffer, Offset offset) {
        setU32(value, buffer, offset.getValue());
        offset.increment(4);
    }

    /**
     * Reads the same bytes as getU32 but into an int, so a set top bit gives a negative result: FF
     * FF FF FF yields -1.
     */
    public static int getS32(byte[] buffer, int offset) {
        int result = getU8(buffer[offset + 0]);
        result |= getU8(buffer[offset + 1]) << 8;
        result |= getU8(buffer[offset + 2]) << 16;
        result |= getU8(buffer[offset + 3]) << 24;

        return result;
    }

    public static int getS32(byte[] buffer, Offset offset) {
        int result = getS32(buffer, offset.getValue());
        offset.increment(4);
        return result;
    }

    public static void setS32(int value, byte[] buffer, int offset) {
        buffer[offset] = (byte) (value & 0xFF);
        buffer[offset + 1] = (byte) ((value >> 8) & 0xFF);
        buffer[offset + 2] = (byte) ((value >> 16) & 0xFF);
        buffer[offset + 3] = (byte) ((value >> 24) & 0xFF);
    }

    public static void setS32(int value, byte[] buffer, Offset offset) {
        setS32(value, buffer, offset.getValue());
        offset.increment(4);
    }

    /**
     * Result ranges from 0 to 65535. There is no sign extension.
     */
    public static int getU16(byte[] buffer, int offset) {
        int result = getU8(buffer[offset + 0]);
        result |= (getU8(buffer[offset + 1]) << 8);

        return result;
    }

    public static int getU16(byte[] buffer, Offset offset) {
        int result = getU16(buffer, offset.getValue());
        offset.increment(2);
        return result;
    }

    /**
     * Only the low 16 bits are stored, so 0x12345 writes 0x45 and 0x23.
     */
    public static void setU16(int value, byte[] buffer, int offset) {
        buffer[offset] = (byte) (value & 0xFF);
        buffer[offset + 1] = (byte) ((value >> 8) & 0xFF);
    }

    public static void setU16(int value, byte[] buffer, Offset offset) {
        setU16(value, buffer, offset.getValue());
        offset.increment(2);
    }

    /**
     * Sign-extends when the high byte is negative. Bytes 0x00, 0x80 give 0x8000, and OR-ing in
     * 0xFFFF0000 turns that into -32768.
     */
    public static int getS16(byte[] buffer, int offset) {
        int result = getU8(buffer[offset + 0]);
        result |= getU8(buffer[offset + 1]) << 8;
        if (buffer[offset + 1] < 0) {
            result |= 0xFFFF0000;
        }

        return result;
    }

    public static int getS16(byte[] buffer, Offset offset) {
        int result = getS16(buffer, offset.getValue());
        offset.increment(2);
        return result;
    }

    /**
     * Writes the same bytes as setU16. Negative values come out in two's complement, so -1 writes
     * FF FF.
     */
    public static void setS16(int value, byte[] buffer, int offset) {
        buffer[offset] = (byte) (value & 0xFF);
        buffer[offset + 1] = (byte) ((value >> 8) & 0xFF);
    }

    public static void setS16(int value, byte[] buffer, Offset offset) {
        setS16(value, buffer, offset.getValue());
        offset.increment(2);
    }

    /**
     * The mask undoes the sign extension of byte widening: (byte) -1 gives 255.
     */
    public static int getU8(byte value) {
        return (value) & 0xFF;
    }

    public static int getU8(byte[] buffer, int offset) {
        return buffer[offset] & 0xFF;
    }

    public static int getU8(byte[] buffer, Offset offset) {
        int result = getU8(buffer[offset.getValue()]);
        offset.increment(1);
        return result;
    }

    /**
     * Widening keeps the sign, so 0xFF gives -1.
     */
    public static int getS8(byte value) {
        return value;
    }

    public static int getS8(byte[] buffer, Offset offset) {
        int result = getS8(buffer[offset.getValue()]);
        offset.increment(1);
        return result;
    }

    public static void setU8(int value, byte[] buffer, int offset) {
        buffer[offset] = (byte) (value & 0xFF);
    }

    public static void setU8(int value, byte[] buffer, Offset offset) {
        setU8(value, buffer, offset.getValue());
        offset.increment(1);
    }

    /**
     * Writes 1 or 0. Unlike the other setters, it has no Offset overload.
     */
    public static void setU8(boolean value, byte[] buffer, int offset) {
        if (value == true) {
            buffer[offset] = 1;
        } else {
            buffer[offset] = 0;
        }
    }

    public static void setS8(int value, byte[] buffer, int offset) {
        buffer[offset] = (byte) value;
    }

    public static void setS8(int value, byte[] buffer, Offset offset) {
        setS8(value, buffer, offset.getValue());
        offset.increment(1);
    }

    /**
     * Reads a fixed-width field: characters are collected until the first byte outside 0x0A to
     * 0x7E, such as a zero terminator. The Offset still moves by the full len. For example, the
     * bytes 'O', 'K', 0, 'x' with len 4 give "OK", and the Offset advances by 4.
     */
    public static String getString(byte[] buffer, Offset offset, int len) {
        int value;
        String text = "";

        for (int i = 0; i < len; i++) {
            value = buffer[(offset.getValue() + i)] & 0xFF;
            if (value >= 0x0A && value <= 0x7E) {
                text += (char) value;
            } else {
                break;
            }
        }
        offset.increment(len);
        return text;
    }

    public static String getString(byte[] buffer, int offset, int len) {
        return getString(buffer, new Offset(offset), len);
    }

    /**
     * Copies at most len - 1 bytes of the text's default-charset encoding and then writes a zero
     * right after them, so the field always holds a terminator. Bytes after that zero inside the
     * field keep their old values, and the Offset advances by len. With len 0 the loop is skipped,
     * but a zero is still written at the current position.
     */
    public static void setString(String text, byte[] buffer, Offset offset, int len) {
        int i;
        for (i = 0; i < text.length() && i < (len - 1); i++) {
            buffer[(offset.getValue() + i)] = text.getBytes()[i];
        }
        buffer[(offset.getValue() + i)] = 0;
        offset.increment(len);
    }

    public static void setString(String text, byte[] buffer, int offset, int len) {
        setString(text, buffer, new Offset(offset), len);
    }

    /**
     * Any nonzero byte counts as true.
     */
    public static boolean getBool(byte value) {
        return value != 0;
    }

    public static boolean getBool(byte[] buffer, Offset offset) {
        return getU8(buffer, offset) != 0;
    }

    public static void setBool(boolean value, byte[] buffer, Offset offset) {
        setU8(value ? 1 : 0, buffer, offset);
    }

    public static void setBool(boolean value, byte[] buffer, int offset) {
        setU8(value ? 1 : 0, buffer, offset);
    }

    /**
     * Same byte layout as setU16, but returned in a new two-byte array.
     */
    public static byte[] getU16Bytes(int value) {
        byte[] result = new byte[2];
        result[0] = (byte) (value & 0xFF);
        result[1] = (byte) ((value >> 8) & 0xFF);
        return result;
    }

    /**
     * Reads four bytes, lowest first, straight from the stream. On IOException, whatever was
     * already accumulated is returned, starting from 0. At end of stream read() returns -1, which
     * the mask turns into 0xFF.
     */
    public static long getU32FromFile(FileInputStream reader) {
        long value = 0L;
        try {
            value = reader.read() & 0xFF;
            value += (reader.read() & 0xFF) << 8;
            value += (reader.read() & 0xFF) << 16;
            value += (((long) reader.read() & 0xFF) << 24);
        } catch (IOException e) {
        }
        return value;
    }

    /**
     * Each byte is cast to long before masking and shifting so that shifts of 32 or more keep
     * their bits. End-of-stream and IOException behave as in getU32FromFile.
     */
    public static long getS64FromFile(FileInputStream reader) {
        long value = 0L;
        try {
            value = ((long) reader.read() & 0xFF);
            value += (((long) reader.read() & 0xFF) << 8);
            value += (((long) reader.read() & 0xFF) << 16);
            value += (((long) reader.read() & 0xFF) << 24);
            value += (((long) reader.read() & 0xFF) << 32);
            value += (((long) reader.read() & 0xFF) << 40);
            value += (((long) reader.read() & 0xFF) << 48);
            value += (((long) reader.read() & 0xFF) << 56);

        } catch (IOException e) {
        }
        return value;
    }

    /**
     * Splits seconds into days, hours, minutes and seconds: 90061 gives "1d 1h 1m 1s " with a
     * trailing space. Negative input gives negative parts, because Java's % keeps the sign.
     */
    public static String getStringTimeFromSeconds(long seconds) {
        final long sec = seconds % 60;
        final long min = seconds / 60 % 60;
        final long hours = seconds / 60 / 60 % 24;
        final long days = seconds / 60 / 60 / 24;
        return "" + days + "d " + hours + "h " + min + "m " + sec + "s ";
    }

    /**
     * 100 °C gives 1.8 * 100 + 32 = 212.
     */
    public static double celsiusToFahreneit(double celsius) {
        return 1.8 * celsius + 32;
    }

    /**
     * Inverse of celsiusToFahreneit: 212 gives 100.
     */
    public static double fahreneitToCelsius(double fahreneit) {
        return (fahreneit - 32) / 1.8;
    }

    /**
     * Builds a list that starts and ends with a space, with entries separated by ", ". The bytes
     * {0x01, 0xAB} give " 0x01, 0xAB ". A null or empty buffer, or an offset past the end, returns
     * " ". The do-while prints at least one byte even when len is 0 or less. The loop stops at len
     * or at the buffer end, whichever comes first. %02X prints a negative byte as its unsigned
     * value, so -1 appears as 0xFF.
     */
    public static String u8ArrayToHexString(byte[] buffer, int offset, int len) {
        String text = " ";
        if (buffer == null || buffer.length == 0) {
            return text;
        }

        if (offset >= buffer.length) {
            return text;
        }

        int i = 0;
        do {
            text += String.format("0x%02X", buffer[i + offset]);
            i++;
            if ((i < (buffer.length - offset)) && (i < len)) {
                text += ", ";
            }
        } while ((i < (buffer.length - offset)) && (i < len));
        text += " ";
        return text;
    }

    /**
     * Covers everything from offset to the end of the buffer.
     */
    public static String u8ArrayToHexString(byte[] buffer, int offset) {
        return u8ArrayToHexString(buffer, offset, buffer.length - offset);
    }

    /**
     * Concatenates bare two-digit hex with no prefix or separator. There is one leading space and
     * no trailing one, so {0x01, 0xAB} gives " 01AB". The early returns and the at-least-one-byte
     * rule are the same as in u8ArrayToHexString.
     */
    public static String u8ArrayToSingleHexString(byte[] buffer, int offset, int len) {
        String text = " ";
        if (buffer == null || buffer.length == 0) {
            return text;
        }

        if (offset >= buffer.length) {
            return text;
        }

        int i = 0;
        do {
            text += String.format("%02X", buffer[i + offset]);
            i++;
        } while ((i < (buffer.length - offset)) && (i < len));
        return text;
    }

    public static String u8ArrayToSingleHexString(byte[] buffer, int offset) {
        return u8ArrayToSingleHexString(buffer, offset, buffer.length - offset);
    }

    /**
     * Like u8ArrayToHexString, but uses four digits per int element. Values above 0xFFFF print
     * more digits.
     */
    public static String u16ArrayToHexString(int[] buffer, int offset, int len) {
        String text = " ";
        if (buffer == null || buffer.length == 0) {
            return text;
        }

        if (offset >= buffer.length) {
            return text;
        }

        int i = 0;
        do {
            text += String.format("0x%04X", buffer[i + offset]);
            i++;
            if ((i < (buffer.length - offset)) && (i < len)) {
                text += ", ";
            }
        } while ((i < (buffer.length - offset)) && (i < len));
        text += " ";
        return text;
    }

    public static String u16ArrayToHexString(int[] buffer, int offset) {
        return u16ArrayToHexString(buffer, offset, buffer.length - offset);
    }

    /**
     * Returns null if the file cannot be opened. Otherwise, reading and closing are left to
     * getByteArrayFromStream.
     */
    public static byte[] getByteArrayFromFile(File file) {
        try {
            InputStream inputStream = new FileInputStream(file);
            return getByteArrayFromStream(inputStream);
        } catch (FileNotFoundException e) {
        }
        return null;
    }

    /**
     * Reads in 16 KiB chunks until end of stream and closes the stream. Returns
     * null on IOException.
     */
    public static byte[] getByteArrayFromStream(InputStream inputStream) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int nRead;
        byte[] data = new byte[16384];
        try {
            while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }
            buffer.flush();
            inputStream.close();
            return buffer.toByteArray();
        } catch (IOException e) {
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
            return null;
        }
    }

    public static byte[] compress(byte[] data) {
        return compress(data, 0, data.length);
    }

    /**
     * Produces zlib-wrapped deflate output at maximum compression, which decompress reads back.
     * finish() is called before the loop so that deflate drains all input and finished()
     * eventually turns true. end() in finally releases the native deflater even on error. The
     * output stream's initial capacity is len, and it grows as needed.
     */
    public static byte[] compress(byte[] data, int offset, int len) {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(data, offset, len);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(len);
        try {
            deflater.finish();
            byte[] tmp = new byte[1024];
            while (!deflater.finished()) {
                int count = deflater.deflate(tmp);
                outputStream.write(tmp, 0, count);
            }
            outputStream.close();
        } catch (IOException e) {
            LOG.info(e);
        } finally {
            deflater.end();
        }
        return outputStream.toByteArray();
    }

    public static byte[] decompress(byte[] data) {
        return decompress(data, 0, data.length);
    }

    /**
     * Inflates into 1 KiB chunks until the zlib stream ends. If a call produces nothing while the
     * inflater needs more input (truncated data) or a preset dictionary, the loop stops and
     * returns the output so far instead of spinning. Corrupt data raises DataFormatException,
     * which is logged, and the partial output is returned.
     */
    public static byte[] decompress(byte[] data, int offset, int len) {
        Inflater inflater = new Inflater();
        inflater.setInput(data, offset, len);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(len);
        try {
            byte[] tmp = new byte[1024];
            while (!inflater.finished()) {
                int count = inflater.inflate(tmp);
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                outputStream.write(tmp, 0, count);
            }
            outputStream.close();
        } catch (IOException | DataFormatException e) {
            LOG.info(e);
        } finally {
            inflater.end();
        }
        return outputStream.toByteArray();
    }

    /**
     * 255 gives "0x000000FF". Values wider than 32 bits print more digits.
     */
    public static String u32ToHexString(long value) {
        return String.format("0x%08X", value);
    }

    public static String u16ToHexString(int value) {
        return String.format("0x%04X", value);
    }

    public static String u8ToHexString(int value) {
        return String.format("0x%02X", value);
    }


    /**
     * Element i comes from bit i % 8 of byte i / 8, least significant bit first. The Offset steps
     * after every eighth bit, plus once for a partly used last byte, so 10 booleans consume 2
     * bytes. An empty array leaves the Offset unchanged.
     */
    public static void getBoolBitfield(boolean[] array, byte[] buffer, Offset offset) {
        int bitIdx;
        for (int i = 0; i < array.length; i++) {
            bitIdx = i % 8;
            array[i] = ((buffer[offset.getValue()] & (1 << bitIdx)) != 0);
            if (bitIdx == 7) {
                offset.increment(1);
            }
        }
        if ((array.length % 8) != 0) {
            offset.increment(1);
        }
    }

    /**
     * Each byte is cleared when its first bit is reached, so unused high bits in the last byte end
     * up 0. Set elements are then OR-ed in: {true, false, true} writes 0x05 and advances the
     * Offset by 1.
     */
    public static void setBoolBitfield(boolean[] array, byte[] buffer, Offset offset) {
        int bitIdx;
        for (int i = 0; i < array.length; i++) {
            bitIdx = i % 8;
            if (bitIdx == 0) {
                buffer[offset.getValue()] = 0;
            }
            if (array[i] == true) {
                buffer[offset.getValue()] |= (1 << bitIdx);
            }
            if (bitIdx == 7) {
                offset.increment(1);
            }
        }
        if ((array.length % 8) != 0) {
            offset.increment(1);
        }
    }

    /**
     * With \A, the start-of-input anchor, as the delimiter, the Scanner returns the rest of the
     * stream as one token, decoded with the default charset. An empty stream gives "". Closing the
     * Scanner also closes the stream.
     */
    public static String inputStreamToString(InputStream is) {
        if (is == null) {
            return "";
        }
        Scanner s = new Scanner(is).useDelimiter("\\A");
        String result = s.hasNext() ? s.next() : "";
        s.close();
        return result;
    }

    /**
     * '/' is searched first, and '\\' only when there is no '/'. So "C:\\x\\y.bin" gives "y.bin",
     * but "a/b\\c" gives "b\\c". A path with neither separator is returned whole.
     */
    public static String getFileNameFromPath(String filePath) {
        int lastSeparator = filePath.lastIndexOf('/');
        if (lastSeparator < 0) {
            lastSeparator = filePath.lastIndexOf('\\');
        }
        String filename = filePath;
        if (lastSeparator >= 0) {
            filename = filePath.substring(lastSeparator + 1);
        }
        return filename;
    }

    /**
     * Fills len bytes from the current position and then advances the Offset past them.
     */
    public static void fillBuffer(byte value, byte[] buffer, Offset offset, int len) {
        Arrays.fill(buffer, offset.getValue(), offset.getValue() + len, value);
        offset.increment(len);
    }

    /**
     * Uses the standard Base64 alphabet with padding.
     */
    public static String toBase64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * The decoder throws IllegalArgumentException on characters outside the standard alphabet.
     */
    public static byte[] fromBase64(String text) {
        return Base64.getDecoder().decode(text);
    }
}
