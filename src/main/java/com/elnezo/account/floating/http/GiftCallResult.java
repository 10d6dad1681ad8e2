/*
 * Parses the gift-list response: when code is 0, each element of the info array becomes a GiftInfo
 * appended to infos in array order. optJSONArray returns null for a missing or non-array info, so
 * that case, like malformed JSON, ends in the catch with code -1 and a parse-error message.
 */
package com.elnezo.account.floating.http;

import android.util.Log;

import com.elnezo.account.model.AccountBaseCallResult;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GiftCallResult extends AccountBaseCallResult {
	/**
	 * Initialised empty so callers get a list rather than null when code is not 0.
	 */
	public ArrayList<GiftInfo> infos = new ArrayList<>();
	@Override
	public void fill(String jsonStr) throws Exception {
		JSONObject jsonObject , giftObject;
		Log.i("json1", jsonStr);
		try {
			jsonObject = new JSONObject(jsonStr);
			code = jsonObject.optInt("code");
			msg = jsonObject.optString("msg");
			if (code==0) {
				JSONArray giftArray = jsonObject.optJSONArray("info");
				for (int i = 0; i < giftArray.length(); i++) {
					giftObject = giftArray.getJSONObject(i);
					GiftInfo giftInfo = new GiftInfo();
					giftInfo.parseObject(giftObject);
					infos.add(giftInfo);
				}
			}
		} catch (Exception e) {
			code = -1;
			msg = "返回解析出错";
		}
	}
}
