/*
 * Keys for a device's per-brand names; Device.toString reads the DEFAULT entry.
 */
package com.garvolin.lib.devices;

public enum DeviceBrand {
	DEFAULT, TDK, NEXTYS, NONE
}
