/*
 * Reply to the start-main command: the common header plus one boolean result field, counted into
 * the payload length.
 */
package com.garvolin.lib.modbus.bootloader;

import com.garvolin.lib.com.ComFieldBool;

public class BootMsgStartMainReply extends BootMsg {
    protected ComFieldBool mResult = new ComFieldBool( false);

    public BootMsgStartMainReply() {
        super( BootCmd.START_MAIN );
        addFields( mResult );
    }

    public ComFieldBool getResult() { return mResult; }
}
