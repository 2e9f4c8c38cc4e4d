/*
 * Parsed column list for one board; parent_column_id and position place each column, and any int
 * field missing from the JSON stays 0.
 */
package com.garvolin.lib.kanbanize.restapi.replies;

import java.util.List;

import lombok.ToString;

@ToString
public class ReplyGetColumns {
	
	public List<Column> data;
	
	@ToString
	public static class Column {
		public int column_id;
		public int workflow_id;
		public int section;
		public int parent_column_id;
		public int position;
		public String name;
		public String description;
		public String color;
		public int limit;
		public int cards_per_row;
		public int flow_type;
		public int card_ordering;
	}
	
}
