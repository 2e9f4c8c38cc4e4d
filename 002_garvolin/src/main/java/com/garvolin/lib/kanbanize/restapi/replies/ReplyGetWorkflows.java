/*
 * Parsed workflow list; type, is_enabled and is_collapsible stay integers as sent, and unknown
 * keys in each entry are ignored.
 */
package com.garvolin.lib.kanbanize.restapi.replies;

import java.util.List;

import lombok.ToString;

@ToString
public class ReplyGetWorkflows {
	
	public List<Workflow> data;
	
	@ToString
	public static class Workflow {
		public int type;
		public int position;
		public int is_enabled;
		public int is_collapsible;
		public String name;
		public int workflow_id;
	}
}
