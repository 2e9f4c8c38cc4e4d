package com.garvolin.lib.modbus.bootloader;

/**
 * Start-main request holding only the common header, so its payload length stays zero.
 */
public class BootMsgStartMainRequest extends BootMsg {
    public BootMsgStartMainRequest() {
        super( BootCmd.START_MAIN );
    }
}
