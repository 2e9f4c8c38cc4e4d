/*
 * Bootloader command codes, 0x10 to 0x70 in steps of 0x10, plus 0xFF for UNDEFINED. A static map
 * filled from values() at class load backs staticLookup, and the interface method lookup just
 * delegates to it.
 */
package com.garvolin.lib.modbus.bootloader;

import com.garvolin.lib.com.IComEnum;

import java.util.HashMap;
import java.util.Map;

public enum BootCmd implements IComEnum<BootCmd> {
    ENTER_BOOTLOADER(           0x10 ),
    GET_INFO(                   0x20 ),
    ERASE_FLASH(                0x30 ),
    INIT_VECTOR(                0x40 ),
    WRITE_FLASH(                0x50 ),
    WRITE_CRC32(                0x60 ),
    START_MAIN(                 0x70),

    UNDEFINED(                  0xFF );

    private final int mValue;
    private static final Map<Integer,BootCmd> sMap = new HashMap<>();

    static {
        for( BootCmd item: BootCmd.values() )
            sMap.put( item.mValue, item );
    }

    public static BootCmd staticLookup( final int value ) {
        // An unknown code, e.g. 0x55, falls back to UNDEFINED rather than null, so callers can
        // switch on the result directly.
        BootCmd cmd = sMap.get( value );
        if( cmd == null )
            cmd = UNDEFINED;
        return cmd;
    }

    @Override
    public BootCmd lookup( final int value ) {
        return BootCmd.staticLookup( value );
    }

    private BootCmd( final int value ) {
        this.mValue = value;
    }
    @Override
    public int getValue() { return mValue; }
}
