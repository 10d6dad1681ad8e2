/*
 * Parses a sign-in reply and, on success, builds a cookie string from the "I" value inside "data";
 * any failure becomes code 404.
 */
package com.elnezo.account.model;

import android.text.TextUtils;

import org.json.JSONObject;

public class SigninCallResult extends BaseRequestResult {
	public String signinCookie;


	@Override
	public void fill(String jsonString) throws Exception {
		try {
			JSONObject json = new JSONObject(jsonString);
			code = json.optInt("code");
			msg = json.optString("msg");
			
			if(isOk()) {
                // A missing "data" makes getJSONObject throw, which ends up as code 404.
                JSONObject data = json.getJSONObject("data");

                String I = data.optString("I");

                if(!TextUtils.isEmpty(I)){

                    signinCookie = "I=" + I + ";" +"HttpOnly";
                }
			}
			
		} catch (Exception e) {
			code = 404;
			msg = "返回解析出错";
		}
	}
}
