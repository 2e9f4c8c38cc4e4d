/*
 * Parsed list of custom field definitions; the is_ flags and availability stay as the integers
 * sent, and type stays a string.
 */
package com.garvolin.lib.kanbanize.restapi.replies;

import java.util.List;

import lombok.ToString;

@ToString
public class ReplyGetCustomFields {
	
	public List<CustomField> data;
	
	@ToString
	public static class CustomField {
		public int field_id;
		public int is_enabled;
		public int is_archived;
		public int is_immutable;
		public int is_always_present;
		public int availability;
		public String name;
		public String color;
		public String type;
	}
	
}
