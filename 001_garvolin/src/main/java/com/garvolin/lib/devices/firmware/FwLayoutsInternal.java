package com.garvolin.lib.devices.firmware;

/**
 * Layouts of the internal products, which are not in FwLayouts and so are never found by its
 * lookup. No file of this project names their product codes; "0000" stands for none.
 */
public class FwLayoutsInternal
{
    public static final FwLayout D1SM;
    public static final FwLayout CERBERUS;

    static
    {
        String productName = "D1SM";
        String productCode = "0000";
        long bootStartAddr = 0x08000000L;
        long bootMaxSize = 20 * 1024L;
        long mainStartAddr = bootStartAddr + bootMaxSize;
        long mainMaxSize = 32 * 1024L;
        long infoOffset = 0x188L;
        D1SM = new FwLayout(productName, productCode, bootStartAddr, bootMaxSize, mainStartAddr, mainMaxSize, infoOffset);

        productName = "CERBERUS";
        productCode = "0000";
        bootStartAddr = 0x08000000L;
        bootMaxSize = 32 * 1024L;
        mainStartAddr = bootStartAddr + bootMaxSize;
        mainMaxSize = 192 * 1024L;
        infoOffset = 0x188L;
        CERBERUS = new FwLayout(productName, productCode, bootStartAddr, bootMaxSize, mainStartAddr, mainMaxSize, infoOffset);
    }
}
