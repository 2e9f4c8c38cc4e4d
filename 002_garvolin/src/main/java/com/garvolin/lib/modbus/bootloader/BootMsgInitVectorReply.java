/*
 * Reply to the init-vector command: the common header plus one boolean result field, counted into
 * the payload length.
 */
package com.garvolin.lib.modbus.bootloader;

import com.garvolin.lib.com.ComFieldBool;

public class BootMsgInitVectorReply extends BootMsg {
    protected ComFieldBool mResult = new ComFieldBool( false );

    public BootMsgInitVectorReply() {
        super( BootCmd.INIT_VECTOR );
        addFields( mResult );
    }

    public ComFieldBool getResult() { return mResult; }
}
