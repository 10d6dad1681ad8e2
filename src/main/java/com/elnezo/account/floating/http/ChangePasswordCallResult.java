/*
 * Parses a password-change response into code and msg; malformed JSON sets code -1 and a fixed
 * parse-error message instead of throwing, and hasMore always reports a single page.
 */
package com.elnezo.account.floating.http;

import com.elnezo.http.BaseResponseData;

import org.json.JSONObject;

public class ChangePasswordCallResult extends BaseResponseData{

	public int code;
	public String msg;
	
	public void fill(String jsonStr) throws Exception {
		
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(jsonStr);
			code = jsonObject.optInt("code");
			msg = jsonObject.optString("msg");
		} catch (Exception e) {
			code = -1;
			msg = "返回解析出错";
		}
	}

	@Override
	public boolean hasMore() {
		return false;
	}

}
