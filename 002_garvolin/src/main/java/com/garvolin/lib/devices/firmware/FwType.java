/*
 * Distinguishes boot firmware from main firmware; the constants carry no data.
 */
package com.garvolin.lib.devices.firmware;

public enum FwType
{
    BOOT, MAIN
}
