/*
 * Write-CRC32 request carrying the caller's CRC32 and session key as two ComFieldU32 fields. Both
 * are set after addFields, and the payload length counts their lengths as registered.
 */
package com.garvolin.lib.modbus.bootloader;

import com.garvolin.lib.com.ComFieldU32;

public class BootMsgWriteCrc32Request extends BootMsg {
    protected ComFieldU32 mCrc32 = new ComFieldU32( 0L );
    protected ComFieldU32 mSessionKey = new ComFieldU32( 0L );

    public BootMsgWriteCrc32Request( final long crc32, final long sessionKey ) {
        super( BootCmd.WRITE_CRC32 );
        addFields( mCrc32, mSessionKey );

        mCrc32.setValue( crc32 );
        mSessionKey.setValue( sessionKey );
    }

    public ComFieldU32 getCrc32() { return mCrc32; }
    public ComFieldU32 getSessionKey() { return mSessionKey; }
}
