package com.garvolin.lib.utils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class TlnDateAndTimeUtils {

	private static final DateTimeFormatter YYYY_MM_DD_HH_MM_SS = DateTimeFormatter.ofPattern("yyyy_MM_dd_HH_mm_ss");

	/**
	 * The local date and time as 2025_01_31_13_45_10, safe in a file name.
	 */
	public static String nowToYYYY_MM_DD_HH_MM_SS() {
		return LocalDateTime.now().format(YYYY_MM_DD_HH_MM_SS);
	}
}
