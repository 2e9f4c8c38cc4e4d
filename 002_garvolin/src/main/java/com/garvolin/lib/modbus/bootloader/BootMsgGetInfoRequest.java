package com.garvolin.lib.modbus.bootloader;

/**
 * Get-info request holding only the common header, so its payload length stays zero.
 */
public class BootMsgGetInfoRequest extends BootMsg {
    public BootMsgGetInfoRequest() {
        super( BootCmd.GET_INFO );
    }
}
