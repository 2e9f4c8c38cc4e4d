package com.garvolin.lib.devices;

/**
 * List of all the brand that can be connected to PowerCMC
 */

public enum DeviceBrand {

	/**
	 * Devices only keeps lists for TDK and WIELAND; other values find nothing.
	 */
	DEFAULT,
	TDK,
	NEXTYS,
	WIELAND,
	NONE
	
}
