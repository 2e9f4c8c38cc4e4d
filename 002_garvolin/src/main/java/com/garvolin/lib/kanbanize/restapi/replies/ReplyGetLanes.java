/*
 * Parsed lane list for one board; workflow_id, parent_lane_id and position come through as sent,
 * and any missing ones stay 0.
 */
package com.garvolin.lib.kanbanize.restapi.replies;

import java.util.List;

import lombok.ToString;

@ToString
public class ReplyGetLanes {
	
	public List<Lane> data;
	
	@ToString
	public static class Lane {
		public int lane_id;
		public int workflow_id;
		public int parent_lane_id;
		public int position;
		public String name;
		public String description;
		public String color;
	}
	
}
