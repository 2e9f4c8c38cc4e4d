/*
 * Holds the application's fixed software version, 1.0.0, as a shared Version.
 */
package com.garvolin.powercmc.model;

import com.garvolin.lib.utils.Version;

public class SwInfo 
{
	private static Version sVersion = new Version(1, 0, 0);

	public static Version getVersion() {
		return sVersion;
	}
}
