/*
 * Erase-flash request with two ComFieldU32 fields, a fixed common key and the caller's session
 * key. The session key is set after addFields, which sums each field's length as it is registered.
 */
package com.garvolin.lib.modbus.bootloader;

import com.garvolin.lib.com.ComFieldU32;

public class BootMsgEraseFlashRequest extends BootMsg {
    protected ComFieldU32 mCommonKey = new ComFieldU32( 0x18081977L );
    protected ComFieldU32 mSessionKey = new ComFieldU32( 0x00000000L );

    public BootMsgEraseFlashRequest( final long sessionKey ) {
        super( BootCmd.ERASE_FLASH );
        addFields( mCommonKey, mSessionKey );

        mSessionKey.setValue( sessionKey );
    }

    public ComFieldU32 getCommonKey() { return mCommonKey; }
    public ComFieldU32 getSessionKey() { return mSessionKey; }
}
