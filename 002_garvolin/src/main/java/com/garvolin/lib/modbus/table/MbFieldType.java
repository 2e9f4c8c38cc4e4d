/*
 * Kinds of tree node; lookup turns text into a kind.
 */
package com.garvolin.lib.modbus.table;

public enum MbFieldType {
	GROUP,
	SUBGROUP,
	FIELD,
	UNDEFINED;
	
	/**
	 * Case-insensitive match; unknown text yields UNDEFINED, and null throws.
	 */
	public static MbFieldType lookup (String s) {
	      for (MbFieldType var : values())
	            if (s.compareToIgnoreCase(var.toString()) == 0)
	            	return var;
	      return UNDEFINED;
	}
}
