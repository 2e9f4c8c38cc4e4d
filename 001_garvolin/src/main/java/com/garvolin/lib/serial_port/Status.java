/*
 * Declares no constants, so no Status value can exist.
 */
package com.garvolin.lib.serial_port;

public enum Status
{
    ;
}
