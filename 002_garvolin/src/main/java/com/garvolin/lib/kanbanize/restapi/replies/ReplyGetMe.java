/*
 * Parsed user reply: data is a single object rather than a list, and registration_date is kept as
 * the unparsed string.
 */
package com.garvolin.lib.kanbanize.restapi.replies;

import lombok.ToString;

@ToString
public class ReplyGetMe {
	
	public Me data;
	
	@ToString
	public static class Me {
		public int user_id;
		public String email;
		public String username;
		public String realname;
		public String avatar;
		public int is_tfa_enabled;
		public int is_enabled;
		public int is_confirmed;
		public String registration_date;
		public String timezone;
		public String language;
	}
}
