/*
 * Reply to the erase-flash command: the common header plus one boolean result field, counted into
 * the payload length.
 */
package com.garvolin.lib.modbus.bootloader;

import com.garvolin.lib.com.ComFieldBool;

public class BootMsgEraseFlashReply extends BootMsg {
    protected ComFieldBool mResult = new ComFieldBool( false );

    public BootMsgEraseFlashReply() {
        super( BootCmd.ERASE_FLASH );
        addFields( mResult );
    }

    public ComFieldBool getResult() { return mResult; }
}
