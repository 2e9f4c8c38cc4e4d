/*
 * Decodes a firmware identification block, which is a table of 32-bit address pointers, each
 * pointing at a text field elsewhere in the same image buffer. Each pointer becomes a buffer index
 * by subtracting the image's load address, and up to 64 characters are read there. Once all fields
 * are read, finalizeExtraFields turns the revision strings into a Version and parses the build
 * date. It also decides validity from the version and time text.
 */
package com.garvolin.lib.devices.firmware;

import com.garvolin.lib.utils.Converter;
import com.garvolin.lib.utils.Offset;
import com.garvolin.lib.utils.Version;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FwIdentification
{
    /**
     * Expects a full English month name, a two-digit day and a four-digit year, separated by
     * spaces.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("MMMM dd yyyy", Locale.ENGLISH);
    String mVendorName = "";
    String mProductCode = "";
    String mMajorMinorRevision = "";
    String mVendorUrl = "";
    String mProductName = "";
    String mModelName = "";
    String mUserApplicationName = "";
    String mFirmwareSubrevision = "";
    String mDateString = "";
    String mTime = "";
    private boolean mIsValid = false;

    private Version mVersion;
    private Date mDate;

    /**
     * The long offset is narrowed to int, so it must fit in int range.
     */
    public FwIdentification(byte[] buffer, long offset, long startAddr)
    {
        initFromByteBuffer(buffer, new Offset((int) offset), startAddr);
    }

    public FwIdentification(byte[] buffer, Offset offset, long startAddr)
    {
        initFromByteBuffer(buffer, offset, startAddr);
    }

    public void initFromByteBuffer(byte[] buffer, Offset offset, long startAddr)
    {

        // The pointer is an absolute address; with startAddr 0x08000000, a pointer of 0x08000200
        // reads the string at buffer index 0x200.
        long offsetVendorName = Converter.getU32(buffer, offset);
        offsetVendorName -= startAddr;
        mVendorName = Converter.getString(buffer, (int) offsetVendorName, 64);

        // Fields are read in a fixed order through the shared Offset, so reordering these blocks
        // changes which pointer fills which field.
        long offsetProductCode = Converter.getU32(buffer, offset);
        offsetProductCode -= startAddr;
        mProductCode = Converter.getString(buffer, (int) offsetProductCode, 64);

        long offsetMajorMinorRevision = Converter.getU32(buffer, offset);
        offsetMajorMinorRevision -= startAddr;
        mMajorMinorRevision = Converter.getString(buffer, (int) offsetMajorMinorRevision, 64);

        long offsetVendorUrl = Converter.getU32(buffer, offset);
        offsetVendorUrl -= startAddr;
        mVendorUrl = Converter.getString(buffer, (int) offsetVendorUrl, 64);

        long offsetProductName = Converter.getU32(buffer, offset);
        offsetProductName -= startAddr;
        mProductName = Converter.getString(buffer, (int) offsetProductName, 64);

        long offsetModelName = Converter.getU32(buffer, offset);
        offsetModelName -= startAddr;
        mModelName = Converter.getString(buffer, (int) offsetModelName, 64);

        long offsetUserApplicationName = Converter.getU32(buffer, offset);
        offsetUserApplicationName -= startAddr;
        mUserApplicationName = Converter.getString(buffer, (int) offsetUserApplicationName, 64);

        long offsetFirmwareSubrevisionnumber = Converter.getU32(buffer, offset);
        offsetFirmwareSubrevisionnumber -= startAddr;
        mFirmwareSubrevision = Converter.getString(buffer, (int) offsetFirmwareSubrevisionnumber, 64);
        // Skips one 4-byte table entry between the subrevision pointer and the build date pointer.
        offset.increment(4);

        long offsetBuildDate = Converter.getU32(buffer, offset);
        offsetBuildDate -= startAddr;
        mDateString = Converter.getString(buffer, (int) offsetBuildDate, 64);

        long offsetBuildTime = Converter.getU32(buffer, offset);
        offsetBuildTime -= startAddr;
        mTime = Converter.getString(buffer, (int) offsetBuildTime, 64);

        // Runs only after all ten strings are set, because it parses the revision, subrevision,
        // time and date text.
        finalizeExtraFields();
    }

    private void finalizeExtraFields()
    {
        try
        {
            // Major is the text before the first dot and minor is everything after it, so "1.2"
            // with subrevision "3" gives Version(1, 2, 3). Without a dot, substring(0, -1) throws
            // and the catch applies.
            int maj = Integer.parseInt(mMajorMinorRevision.substring(0, mMajorMinorRevision.indexOf(".")));
            int min = Integer.parseInt(mMajorMinorRevision.substring(mMajorMinorRevision.indexOf(".") + 1));
            int sub = Integer.parseInt(mFirmwareSubrevision);
            mVersion = new Version(maj, min, sub);
            // Validity depends only on the version parsing and on the time being exactly two-digit
            // groups such as "14:05:09"; the date plays no part.
            mIsValid = getTime().matches("^\\d{2,2}[:]\\d{2,2}[:]\\d{2,2}$");
        }
        catch (Exception e)
        {
            // On any parse error the version falls back to 0.0.0, so getVersion() is non-null, and
            // the block is marked invalid.
            mVersion = new Version(0, 0, 0);
            mIsValid = false;
        }

        try
        {
            System.out.println(DATE_FORMAT.format(new Date()));
            String trimmed = mDateString.trim();
            // Surrounding spaces are trimmed first; if parsing fails, the exception is only
            // printed and mDate keeps its previous value, which is null on first use.
            mDate = DATE_FORMAT.parse(trimmed);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void initFromByteBuffer(byte[] buffer, int offset, long startAddr)
    {
        initFromByteBuffer(buffer, new Offset(offset), startAddr);
    }

    public String getVendorName()
    {
        return mVendorName;
    }

    public String getProductCode()
    {
        return mProductCode;
    }

    public String getMajorMinorRevision()
    {
        return mMajorMinorRevision;
    }

    public String getVendorUrl()
    {
        return mVendorUrl;
    }

    public String getProductName()
    {
        return mProductName;
    }

    public String getModelName()
    {
        return mModelName;
    }

    public String getUserApplicationName()
    {
        return mUserApplicationName;
    }

    public String getFirmwareSubrevision()
    {
        return mFirmwareSubrevision;
    }

    public String getDateString()
    {
        return mDateString;
    }

    /**
     * May be null when the date text did not parse.
     */
    public Date getDate()
    {
        return mDate;
    }

    public String getTime()
    {
        return mTime;
    }

    public boolean isValid()
    {
        return mIsValid;
    }

    public Version getVersion()
    {
        return mVersion;
    }

    @Override
    public String toString()
    {
        // Lists the raw strings only; the parsed Version, Date and validity flag are not included.
        String result = "";
        result += "VendorName: " + mVendorName;
        result += ", ";
        result += "ProductCode: " + mProductCode;
        result += ", ";
        result += "MajorMinorRevision: " + mMajorMinorRevision;
        result += ", ";
        result += "VendorUrl: " + mVendorUrl;
        result += ", ";
        result += "ProductName: " + mProductName;
        result += ", ";
        result += "ModelName: " + mModelName;
        result += ", ";
        result += "UserApplicationName: " + mUserApplicationName;
        result += ", ";
        result += "FirmwareSubrevision: " + mFirmwareSubrevision;
        result += ", ";
        result += "Date: " + mDateString;
        result += ", ";
        result += "Time: " + mTime;
        return result;
    }
}
