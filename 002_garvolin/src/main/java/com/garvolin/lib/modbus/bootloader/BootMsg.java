/*
 * Common header for bootloader messages: a command, a protocol version and a payload length, each
 * a ComField, with subclasses adding their own fields after it. The constructor registers the
 * header through super.addFields, so the header is not counted. Subclass calls reach the override,
 * which adds each field's serialized length to the payload length. createReplyMsgFromByteArray
 * picks the reply class from the first byte, matching mCmd's place as the first registered field,
 * and deserializes the array into it.
 */
package com.garvolin.lib.modbus.bootloader;

import com.garvolin.lib.com.ComField;
import com.garvolin.lib.com.ComFieldEnumU8;
import com.garvolin.lib.com.ComFieldU8;
import com.garvolin.lib.com.ComMsg;
import com.garvolin.lib.utils.Offset;

public class BootMsg extends ComMsg {
    protected ComFieldEnumU8<BootCmd> mCmd = new ComFieldEnumU8<>( BootCmd.UNDEFINED );
    protected ComFieldU8 mProtocolVersion = new ComFieldU8( 0 );
    protected ComFieldU8 mPayloadLen = new ComFieldU8( 0 );


    /**
     * The array must hold at least one byte; byte 0 is masked to 0..255, so (byte)0x50 gives 0x50,
     * which is WRITE_FLASH.
     */
    public static BootMsg createReplyMsgFromByteArray( final byte[] data ) {
        final BootCmd cmd = BootCmd.staticLookup( data[0] & 0xFF );
        switch( cmd ) {
            case ENTER_BOOTLOADER:
                return (BootMsgEnterBootloaderReply) new BootMsgEnterBootloaderReply().deserialize( data, new Offset() );
            case GET_INFO:
                return (BootMsgGetInfoReply) new BootMsgGetInfoReply().deserialize( data, new Offset() );
            case ERASE_FLASH:
                return (BootMsgEraseFlashReply) new BootMsgEraseFlashReply().deserialize( data, new Offset() );
            case INIT_VECTOR:
                return (BootMsgInitVectorReply) new BootMsgInitVectorReply().deserialize( data, new Offset() );
            case WRITE_FLASH:
                return (BootMsgWriteFlashReply) new BootMsgWriteFlashReply().deserialize( data, new Offset() );
            case WRITE_CRC32:
                return (BootMsgWriteCrc32Reply) new BootMsgWriteCrc32Reply().deserialize( data, new Offset() );
            case START_MAIN:
                return (BootMsgStartMainReply) new BootMsgStartMainReply().deserialize( data, new Offset() );

            default:
                break;
        }

        // Codes without a reply class, including UNDEFINED, get a bare header message, and the
        // array is not parsed.
        return new BootMsg( BootCmd.UNDEFINED );
    }


    public BootMsg( final BootCmd cmd ) {
        mCmd.setValue( cmd );
        super.addFields( mCmd, mProtocolVersion, mPayloadLen );
    }

    @Override
    protected void addFields( final ComField... fields ) {
        // Lengths are summed once, as fields are added; later value changes are not re-counted
        // here.
        super.addFields( fields );

        for( ComField field: fields )
            mPayloadLen.setValue( mPayloadLen.getValue() + field.getSerializedBytesLen() );
    }

    public ComFieldEnumU8<BootCmd> getCmd() { return mCmd; }
    public ComFieldU8 getProtocolVersion() { return mProtocolVersion; }
    public ComFieldU8 getPayloadLen() { return mPayloadLen; }
}
