/*
 * Parsed board list; is_archived stays the integer the JSON sends instead of becoming a boolean.
 */
package com.garvolin.lib.kanbanize.restapi.replies;

import java.util.List;

import lombok.ToString;

@ToString
public class ReplyGetBoards {
	
	public List<Board> data;
	
	@ToString
	public static class Board {
		public int board_id;
		public int workspace_id;
		public int is_archived;
		public String name;
		public String description;
	}
	
}
