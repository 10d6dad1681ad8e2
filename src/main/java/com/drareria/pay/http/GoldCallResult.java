/*
 * Fills code, msg and gold from a JSON response body. Missing fields read as 0 or "" through the
 * opt getters, while unparseable text sets code to -1 with an error message.
 */
package com.drareria.pay.http;

import com.elnezo.account.model.AccountBaseCallResult;

import org.json.JSONObject;

public class GoldCallResult extends AccountBaseCallResult {
	public int gold;

	@Override
	public void fill(String resultString) {
		try {
			JSONObject resultJson = new JSONObject(resultString);
			code = resultJson.optInt("code");
			msg = resultJson.optString("msg");
			gold = resultJson.optInt("gold");
		} catch (Exception e) {
			code = -1;
			msg = "返回解析出错";
			e.printStackTrace();
		}
	}

}
