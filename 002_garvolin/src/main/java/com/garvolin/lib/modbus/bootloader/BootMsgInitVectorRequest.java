/*
 * Init-vector request carrying a ComFieldByteArray built with 16. It is filled with the caller's
 * vector before addFields counts its length into the payload length.
 */
package com.garvolin.lib.modbus.bootloader;

import com.garvolin.lib.com.ComFieldByteArray;

public class BootMsgInitVectorRequest extends BootMsg {
    protected ComFieldByteArray mVector = new ComFieldByteArray( 16 );

    public BootMsgInitVectorRequest( final byte[] vector ) {
        super( BootCmd.INIT_VECTOR );
        mVector.setValue( vector );

        addFields( mVector );
    }

    public ComFieldByteArray getVector() { return mVector; }
}
