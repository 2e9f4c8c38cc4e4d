/*
 * Enter-bootloader request carrying one ComFieldU32 key field preset to a fixed constant and
 * counted into the payload length.
 */
package com.garvolin.lib.modbus.bootloader;

import com.garvolin.lib.com.ComFieldU32;

public class BootMsgEnterBootloaderRequest extends BootMsg {
    protected ComFieldU32 mKey = new ComFieldU32( 0x162AFE0CL );

    public BootMsgEnterBootloaderRequest() {
        super( BootCmd.ENTER_BOOTLOADER );
        addFields( mKey );
    }

    public ComFieldU32 getKey() { return mKey; }
}
