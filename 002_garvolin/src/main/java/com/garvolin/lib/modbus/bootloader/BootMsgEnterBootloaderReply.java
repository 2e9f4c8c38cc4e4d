/*
 * Reply to the enter-bootloader command: the common header followed by one boolean result field,
 * which addFields counts into the payload length.
 */
package com.garvolin.lib.modbus.bootloader;

import com.garvolin.lib.com.ComFieldBool;

public class BootMsgEnterBootloaderReply extends BootMsg {
    protected ComFieldBool mResult = new ComFieldBool( false );

    public BootMsgEnterBootloaderReply() {
        super( BootCmd.ENTER_BOOTLOADER );
        addFields( mResult );
    }

    public ComFieldBool getResult() { return mResult; }
}
