package com.garvolin.lib.silicon_expert;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * One manufacturer and part number to search, written as the query of a part search request.
 */
public class SeApiPartToSearch {

	private final String mMfr;
	private final String mMfrNum;

	public SeApiPartToSearch(String mfr, String mfrNum) {
		mMfr = mfr;
		mMfrNum = mfrNum;
	}

	/**
	 * Form-encoded, so a space becomes '+' and the query holds no space.
	 */
	public String toPartSearch() {
		return "partNumber=" + URLEncoder.encode(mMfrNum, StandardCharsets.UTF_8)
				+ "&manufacturer=" + URLEncoder.encode(mMfr, StandardCharsets.UTF_8);
	}
}
