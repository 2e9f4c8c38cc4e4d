/*
 * Reply to the write-CRC32 command: the common header plus one boolean result field, counted into
 * the payload length.
 */
package com.garvolin.lib.modbus.bootloader;

import com.garvolin.lib.com.ComFieldBool;

public class BootMsgWriteCrc32Reply extends BootMsg {
    protected ComFieldBool mResult = new ComFieldBool( false );

    public BootMsgWriteCrc32Reply() {
        super( BootCmd.WRITE_CRC32 );
        addFields( mResult );
    }

    public ComFieldBool getResult() { return mResult; }
}
