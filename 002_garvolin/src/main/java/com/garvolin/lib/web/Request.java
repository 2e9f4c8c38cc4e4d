/*
 * Parses HTTP method names case-insensitively into Request constants.
 */
package com.garvolin.lib.web;

/**
 * Class for HTTP Request
 */
public enum Request {
	UNKNOWN, GET, HEAD, POST;
	
	public static Request fromString(String value) {
		// Null or unmatched input, such as "PUT", stays UNKNOWN.
		Request result = UNKNOWN;
		if (value != null) {
			for (Request req : Request.values()) {
				if (req.toString().compareToIgnoreCase(value) == 0) {
					result = req;
					break;
				}
			}
		}
		
		return result;
	}
}; // Request
