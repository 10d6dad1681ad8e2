/*
 * Parses only code and msg from a reply; a parse failure sets code 404.
 */
package com.elnezo.account.model;

import org.json.JSONObject;

public class SimpleRequest2345Result extends BaseRequestResult {
	public SimpleRequest2345Result(){

	}

	@Override
	public void fill(String jsonString) throws Exception {
		try {
			JSONObject json = new JSONObject(jsonString);
			code = json.optInt("code");
			msg = json.optString("msg");
		} catch (Exception e) {
			code = 404;
			msg = "返回解析出错";
		}
	}

}
