/*
 * Reply to the get-info command: a ComFieldU32 session pre-key followed by five string fields,
 * version, build date, build time, product code and product name. The first four are built with 16
 * and the last with 32. All six are registered in that order in one addFields call.
 * createReplyMsgFromByteArray builds this class when byte 0 maps to GET_INFO.
 */
package com.garvolin.lib.modbus.bootloader;

import com.garvolin.lib.com.ComFieldString;
import com.garvolin.lib.com.ComFieldU32;

public class BootMsgGetInfoReply extends BootMsg {
    protected ComFieldU32 mSessionPreKey = new ComFieldU32( 0L );
    protected ComFieldString mVersion    = new ComFieldString( 16 );
    protected ComFieldString mBuildDate  = new ComFieldString( 16 );
    protected ComFieldString mBuildTime  = new ComFieldString( 16 );
    protected ComFieldString mProductCode= new ComFieldString( 16 );
    protected ComFieldString mProductName= new ComFieldString( 32 );

    public BootMsgGetInfoReply() {
        super( BootCmd.GET_INFO );
        addFields( mSessionPreKey, mVersion, mBuildDate, mBuildTime, mProductCode, mProductName );
    }

    public ComFieldU32 getSessionPreKey() { return mSessionPreKey; }
    public ComFieldString getVersion() { return mVersion; }
    public ComFieldString getBuildDate() { return mBuildDate; }
    public ComFieldString getBuildTime() { return mBuildTime; }
    public ComFieldString getProductCode() { return mProductCode; }
    public ComFieldString getProductName() { return mProductName; }
}
