/*
 * Reply to a write-flash command: ComFieldU32 offset and data-length fields, then a boolean
 * result, registered in that order and counted into the payload length.
 * createReplyMsgFromByteArray builds it when byte 0 maps to WRITE_FLASH.
 */
package com.garvolin.lib.modbus.bootloader;

import com.garvolin.lib.com.ComFieldBool;
import com.garvolin.lib.com.ComFieldU32;

public class BootMsgWriteFlashReply extends BootMsg {
    protected ComFieldU32  mOffset = new ComFieldU32( 0L );
    protected ComFieldU32  mDataLen = new ComFieldU32( 0L );
    protected ComFieldBool mResult = new ComFieldBool( false );

    public BootMsgWriteFlashReply() {
        super( BootCmd.WRITE_FLASH );
        addFields( mOffset, mDataLen, mResult );
    }

    public ComFieldU32 getOffset() { return mOffset; }
    public ComFieldU32 getDataLen() { return mDataLen; }
    public ComFieldBool getResult() { return mResult; }
}
