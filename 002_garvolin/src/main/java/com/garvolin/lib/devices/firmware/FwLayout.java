/*
 * Immutable record of one product's flash layout: its name and code, the start address and maximum
 * size of a boot region and of a main region, and an info offset. FwLayouts creates the instances
 * and finds them by product code.
 */
package com.garvolin.lib.devices.firmware;

public class FwLayout
{
    private final String mProductName;
    private final String mProductCode;
    private final long mBootStartAddr;
    private final long mBootMaxSize;
    private final long mMainStartAddr;
    private final long mMainMaxSize;
    private final long mInfoOffset;

    /**
     * No checks are made here; FwLayouts computes the main start as boot start plus boot size
     * before calling this.
     */
    public FwLayout(String productName, String productCode, long bootStartAddr, long bootMaxSize, long mainStartAddr, long mainMaxSize, long infoOffset)
    {
        mProductName = productName;
        mProductCode = productCode;
        mBootStartAddr = bootStartAddr;
        mBootMaxSize = bootMaxSize;
        mMainStartAddr = mainStartAddr;
        mMainMaxSize = mainMaxSize;
        mInfoOffset = infoOffset;
    }

    public String getProductName()
    {
        return mProductName;
    }

    public String getProductCode()
    {
        return mProductCode;
    }

    public long getBootStartAddr()
    {
        return mBootStartAddr;
    }

    public long getBootMaxSize()
    {
        return mBootMaxSize;
    }

    public long getMainStartAddr()
    {
        return mMainStartAddr;
    }

    public long getMainMaxSize()
    {
        return mMainMaxSize;
    }

    public long getInfoOffset()
    {
        return mInfoOffset;
    }
}
