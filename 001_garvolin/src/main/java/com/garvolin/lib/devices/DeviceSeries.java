package com.garvolin.lib.devices;

/**
 * List of all the series that can be connected to PowerCMC
 */

public enum DeviceSeries {

	DUSH,
	DDSM,
	DFLM,
	/**
	 * Devices looks series up by string, and its Wieland key is WIPOS-UPS20.
	 */
	WIPOS,
	
}
