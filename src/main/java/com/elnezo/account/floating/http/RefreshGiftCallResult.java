/*
 * Parses the gift-code response: code, msg and the sent and total counts are read on every call,
 * and the gift key is copied into giftCode only for codes 0 and 4.
 */
package com.elnezo.account.floating.http;

import android.util.Log;

import com.elnezo.account.model.AccountBaseCallResult;

import org.json.JSONObject;

public class RefreshGiftCallResult extends AccountBaseCallResult{
	public String giftCode;
	public int giftSend;
	public int giftTotal;
	@Override
	public void fill(String jsonStr) throws Exception {
		JSONObject jsonObject;
		Log.i("json", jsonStr);
		try {
			jsonObject = new JSONObject(jsonStr);
			code = jsonObject.optInt("code");
			msg = jsonObject.optString("msg");
			giftSend = jsonObject.optInt("giftSend");
			giftTotal = jsonObject.optInt("giftTotal");
			// For any other code giftCode stays null, which GiftController forwards as is; a JSON
			// error sets code -1 with a parse-error message.
			if (code==0||code==4) {
				giftCode = jsonObject.optString("gift");
			} 
		} catch (Exception e) {
			code = -1;
			msg = "返回解析出错";
		}
	}
}
