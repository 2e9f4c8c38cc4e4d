/*
 * Parsed reply to card creation: a list of cards, each with its ids, placement and text.
 */
package com.garvolin.lib.kanbanize.restapi.replies;

import java.util.List;

import lombok.ToString;

@ToString
public class ReplyCreateCard {
	
	/**
	 * Null when the reply has no data key.
	 */
	public List<Card> data;
	
	@ToString
	public static class Card {
		public int card_id;
		public int custom_id;
		public int board_id;
		public int workflow_id;
		public int owner_user_id;
		public int type_id;
		public int section;
		public int column_id;
		public int lane_id;
		public int position;
		public String title;
		public String description;
	}
	
}
