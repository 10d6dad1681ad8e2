/*
 * Parses code, msg and a token taken from "data"; a parse failure sets code 404.
 */
package com.elnezo.account.model;

import org.json.JSONObject;

public class TokenCallResult extends BaseRequestResult {

	public String token;

	@Override
	public void fill(String jsonString) throws Exception {
		try {
			JSONObject json = new JSONObject(jsonString);
			code = json.optInt("code");
			msg = json.optString("msg");
			
			// The token is read whatever the code is, and is "" when "data" is absent.
			token = json.optString("data");
			
		} catch (Exception e) {
			code = 404;
			msg = "返回解析出错";
		}
	}

}
