/*
 * Maps the text keys found in firmware descriptor lines to enum constants. The lookup goes through
 * a name-keyed map that is filled once when the class loads.
 */
package com.garvolin.lib.devices.firmware;

import java.util.HashMap;
import java.util.Map;

public enum FwAttribute
{
    START_ADDRESS("StartAddress"),
    MAX_SIZE("MaxSize"),
    CRC32_HEX("CRC32_HEX"),
    VENDOR_NAME("VendorName"),
    PRODUCT_CODE("ProductCode"),
    PRODUCT_NAME("ProductName"),
    USER_APPLICATION_NAME("UserApplicationName"),
    DATE("Date"),
    TIME("Time"),
    VERSION("Version"),
    FIRMWARE("Firmware"),
    SIGNATURE("Signature"),
    UNDEFINED("");

    private final String mName;
    private static final Map<String, FwAttribute> sMap = new HashMap<String, FwAttribute>();
    static
    {
        for (FwAttribute item : FwAttribute.values())
        {
            // Each constant registers under its own name, so UNDEFINED is also found by the empty
            // string.
            sMap.put(item.mName, item);
        }
    }

    private FwAttribute(String name)
    {
        mName = name;
    }

    public String getName()
    {
        return mName;
    }

    public static FwAttribute lookup(String name)
    {
        // Unknown names, and null (which HashMap accepts as a key), fall through to UNDEFINED
        // instead of returning null.
        FwAttribute item = sMap.get(name);
        if (item == null)
        {
            return FwAttribute.UNDEFINED;
        }
        return item;
    }
}
