/*
 * Lists the kinds of log the program distinguishes, as bare constants.
 */
package com.garvolin.powercmc.fxml.maintabs.objects;

public enum EnumLogType {
    SOFTWARE,
    FIRMWARE,
    FW_DUSH,
    FW_WIPOS,
    FW_DDSM,
    LICENSE,
}
