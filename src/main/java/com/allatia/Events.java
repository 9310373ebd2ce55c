/*
 * Groups plain data holders for events: a score entry, a social event held as byte arrays, and a
 * custom event with a name and two string parameters.
 */
package com.allatia;

public class Events {

	public static class nx_score_t {

		public String player_id;

		public String display_name;

		public long score;

		public long rank;

		public String user_data;

		/**
		 * Starts every string field as empty rather than null and both numbers at zero.
		 */
		public nx_score_t() {
			super();
			player_id = "";
			display_name = "";
			score = 0;
			rank = 0;
			user_data = "";

		}

	}

	public static class nx_social_event_t {

		public byte[] response_type;
		public byte[] service;
		public byte[] payload;
		public int payload_size;
	}

	/**
	 * Data structure for a custom event with its name and two parameters.
	 */
	public static class nx_custom_event_t {
		public String custom_name;
		public String parm1;
		public String parm2;
	}
}
