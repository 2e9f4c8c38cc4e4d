/*
 * Named flags that a table entry can carry; lookup turns text into a flag.
 */
package com.garvolin.lib.modbus.table;

public enum MbAttribute {
	READ_RS			,
	SET_ONLY		,
	REFRESH_AUTO	,
	REFRESH_ON_WRITE,
	IS_SETTINGS,
	IS_SHOW_LOAD_DEFAULT,
	IS_MANUFACTURER,
	IS_SHOW_CHART,
	HIDEN,
	HAS_LOG_VALUE2_FORMATTER,
	UNDEFINED		;

	/**
	 * Matches the name case-insensitively and returns UNDEFINED for unknown text instead of
	 * throwing as valueOf would; a null argument throws.
	 */
	public static MbAttribute lookup(String s) {
		for (MbAttribute var : values())
			if (s.compareToIgnoreCase(var.toString()) == 0)
				return var;
		return UNDEFINED;
	}
}
