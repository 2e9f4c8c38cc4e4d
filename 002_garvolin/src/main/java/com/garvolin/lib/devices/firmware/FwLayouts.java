/*
 * Holds a fixed table of product flash layouts, built once in a static initializer and searched by
 * product code. Each block reuses the same local variables, builds one FwLayout, publishes it as a
 * constant and appends it to the list, so list order matches the order of the blocks below. In
 * every block the main region starts right where the boot region ends.
 */
package com.garvolin.lib.devices.firmware;

import java.util.ArrayList;
import java.util.List;

public class FwLayouts
{
    /**
     * Insertion order decides which layout lookup returns when two layouts share a product code.
     */
    private static List<FwLayout> sDevices = new ArrayList<FwLayout>();
    public static final FwLayout NEF210;
    public static final FwLayout DCW20;
    public static final FwLayout DCW20_TB;
    public static final FwLayout DCW20_TB_MODUS;
    public static final FwLayout NDW240;
    public static final FwLayout PSH150;
    public static final FwLayout DFLM_xx2;
    public static final FwLayout DUSH960_0M;
    public static final FwLayout DUSH960_1M;
    public static final FwLayout DDSM240;
    public static final FwLayout DDSM120;
    

    /**
     * Each static final constant must be assigned exactly once here; the blocks run top to bottom
     * when the class loads.
     */
    static
    {
        String productName = "NEF210";
        String productCode = "909";
        long bootStartAddr = 0x08000000L;
        long bootMaxSize = 20 * 1024L;
        // 20 KiB is 0x5000, so main starts at 0x08005000, and its 32 KiB (0x8000) run up to
        // 0x0800D000.
        long mainStartAddr = bootStartAddr + bootMaxSize;
        long mainMaxSize = 32 * 1024L;
        long infoOffset = 0x188L;
        NEF210 = new FwLayout(productName, productCode, bootStartAddr, bootMaxSize, mainStartAddr, mainMaxSize, infoOffset);
        sDevices.add(NEF210);

        productName = "DCW20";
        productCode = "908";
        bootStartAddr = 0x08000000L;
        bootMaxSize = 32 * 1024L;
        // 32 KiB is 0x8000, giving a main start of 0x08008000; the 192 KiB main region (0x30000)
        // ends at 0x08038000.
        mainStartAddr = bootStartAddr + bootMaxSize;
        mainMaxSize = 192 * 1024L;
        infoOffset = 0x188L;
        DCW20 = new FwLayout(productName, productCode, bootStartAddr, bootMaxSize, mainStartAddr, mainMaxSize, infoOffset);
        sDevices.add(DCW20);

        productName = "DCW20-TB";
        // Shares product code "0" with DCW20-TB-MODUS; because it is added first, this entry is
        // the one lookup("0") returns.
        productCode = "0";
        bootStartAddr = 0x08000000L;
        bootMaxSize = 32 * 1024L;
        mainStartAddr = bootStartAddr + bootMaxSize;
        mainMaxSize = 192 * 1024L;
        infoOffset = 0x188L;
        DCW20_TB = new FwLayout(productName, productCode, bootStartAddr, bootMaxSize, mainStartAddr, mainMaxSize, infoOffset);
        sDevices.add(DCW20_TB);

        productName = "DCW20-TB-MODUS";
        productCode = "0";
        // Every address and size is zero here, and lookup never reaches this entry, so it is
        // available only through its constant.
        bootStartAddr = 0;
        bootMaxSize = 0;
        mainStartAddr = bootStartAddr + bootMaxSize;
        mainMaxSize = 0;
        infoOffset = 0x0L;
        DCW20_TB_MODUS = new FwLayout(productName, productCode, bootStartAddr, bootMaxSize, mainStartAddr, mainMaxSize, infoOffset);
        sDevices.add(DCW20_TB_MODUS);

        productName = "NDW240";
        productCode = "510";
        bootStartAddr = 0x08000000L;
        // Sizes here are in 512-byte units: 36 × 512 = 18432 (0x4800) puts main at 0x08004800, and
        // 68 × 512 = 34816 bytes end it at 0x0800D000.
        bootMaxSize = (36 * 512L);
        mainStartAddr = bootStartAddr + bootMaxSize;
        mainMaxSize = 68 * 512L;
        infoOffset = 0x188L;
        NDW240 = new FwLayout(productName, productCode, bootStartAddr, bootMaxSize, mainStartAddr, mainMaxSize, infoOffset);
        sDevices.add(NDW240);

        productName = "PSH150";
        productCode = "169";
        bootStartAddr = 0x08000000L;
        bootMaxSize = 32 * 1024L;
        mainStartAddr = bootStartAddr + bootMaxSize;
        mainMaxSize = 192 * 1024L;
        infoOffset = 0x188L;
        PSH150 = new FwLayout(productName, productCode, bootStartAddr, bootMaxSize, mainStartAddr, mainMaxSize, infoOffset);
        sDevices.add(PSH150);

        productName = "DFLM-xx2";
        productCode = "7700";
        bootStartAddr = 0x08000000L;
        bootMaxSize = 20 * 1024L;
        mainStartAddr = bootStartAddr + bootMaxSize;
        mainMaxSize = 32 * 1024L;
        infoOffset = 0x188L;
        DFLM_xx2 = new FwLayout(productName, productCode, bootStartAddr, bootMaxSize, mainStartAddr, mainMaxSize, infoOffset);
        sDevices.add(DFLM_xx2);

        productName = "DUSH960-1248-0M";
        // Codes are matched as exact, case-sensitive strings, so lookup("a49d") finds nothing.
        productCode = "A49D";
        bootStartAddr = 0x08000000L;
        bootMaxSize = 32 * 1024L;
        mainStartAddr = bootStartAddr + bootMaxSize;
        mainMaxSize = 192 * 1024L;
        infoOffset = 0x188L;
        DUSH960_0M = new FwLayout(productName, productCode, bootStartAddr, bootMaxSize, mainStartAddr, mainMaxSize, infoOffset);
        sDevices.add(DUSH960_0M);

        productName = "DUSH960-1248-1M";
        productCode = "C93B";
        bootStartAddr = 0x08000000L;
        bootMaxSize = 32 * 1024L;
        mainStartAddr = bootStartAddr + bootMaxSize;
        mainMaxSize = 192 * 1024L;
        infoOffset = 0x188L;
        DUSH960_1M = new FwLayout(productName, productCode, bootStartAddr, bootMaxSize, mainStartAddr, mainMaxSize, infoOffset);
        sDevices.add(DUSH960_1M);
        
        productName = "DDSM240";
        productCode = "6DC6";
        bootStartAddr = 0x08000000L;
        bootMaxSize = 20 * 1024L;
        mainStartAddr = bootStartAddr + bootMaxSize;
        mainMaxSize = 32 * 1024L;
        infoOffset = 0x188L;
        DDSM240 = new FwLayout(productName, productCode, bootStartAddr, bootMaxSize, mainStartAddr, mainMaxSize, infoOffset);
        sDevices.add(DDSM240);
        
        productName = "DDSM120";
        productCode = "9276";
        bootStartAddr = 0x08000000L;
        bootMaxSize = 20 * 1024L;
        mainStartAddr = bootStartAddr + bootMaxSize;
        mainMaxSize = 32 * 1024L;
        infoOffset = 0x188L;
        DDSM120 = new FwLayout(productName, productCode, bootStartAddr, bootMaxSize, mainStartAddr, mainMaxSize, infoOffset);
        sDevices.add(DDSM120);
    }

    /**
     * Scans the list in order and returns the first layout whose code equals the argument, or null
     * if none does; a null argument throws, since String.compareTo rejects null.
     */
    public static FwLayout lookup(String productCode)
    {
        for (FwLayout device : sDevices)
        {
            if (device.getProductCode().compareTo(productCode) == 0)
            {
                return device;
            }
        }
        return null;
    }
}
