/*
 * Write-flash request with offset, data length, session key and a data array built with 128,
 * registered in that order. The constructor sets only the session key, so callers fill offset,
 * length and data through the getters. The payload length is summed once in addFields from each
 * field's length at that moment.
 */
package com.garvolin.lib.modbus.bootloader;

import com.garvolin.lib.com.ComFieldByteArray;
import com.garvolin.lib.com.ComFieldU32;

public class BootMsgWriteFlashRequest extends BootMsg {
    protected ComFieldU32       mOffset = new ComFieldU32( 0L );
    protected ComFieldU32       mDataLen = new ComFieldU32( 0L );
    protected ComFieldU32       mSessionKey = new ComFieldU32( 0L );
    protected ComFieldByteArray mData = new ComFieldByteArray( 128 );

    public BootMsgWriteFlashRequest( final long sessionKey ) {
        super( BootCmd.WRITE_FLASH );
        addFields( mOffset, mDataLen, mSessionKey, mData );

        mSessionKey.setValue( sessionKey );
    }

    public ComFieldU32 getOffset() { return mOffset; }
    public ComFieldU32 getDataLen() { return mDataLen; }
    public ComFieldU32 getSessionKey() { return mSessionKey; }
    public ComFieldByteArray getData() { return mData; }
}
