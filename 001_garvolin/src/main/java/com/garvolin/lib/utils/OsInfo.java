package com.garvolin.lib.utils;

/**
 * The operating system the program runs on.
 */
public class OsInfo {

	public enum OS {
		WINDOWS, LINUX, MAC, SOLARIS, ANDROID, OTHER
	}

	public static OS getOsName() {
		String name = System.getProperty("os.name", "").toLowerCase();
		String vendor = System.getProperty("java.vendor", "").toLowerCase();
		if (name.startsWith("windows")) {
			return OS.WINDOWS;
		} else if (vendor.contains("android")) {
			return OS.ANDROID;
		} else if (name.startsWith("linux")) {
			return OS.LINUX;
		} else if (name.startsWith("mac")) {
			return OS.MAC;
		} else if (name.startsWith("sunos") || name.startsWith("solaris")) {
			return OS.SOLARIS;
		}
		return OS.OTHER;
	}
}
