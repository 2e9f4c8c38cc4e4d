/*
 * Declares a nested class that holds three private static string fields.
 */
package com.garvolin.lib.html;

public class Elements {

	public class Html {
		private static String style;
		private static String cssClass;
		private static String id;
	}
}
