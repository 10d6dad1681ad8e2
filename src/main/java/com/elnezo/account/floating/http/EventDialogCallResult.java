/*
 * Parses the notice-dialog response the same way, filling eventDialogInfo from the info object
 * only when code is 0. A missing info object throws inside getJSONObject, so it is reported as
 * code -1 with the parse-error message and eventDialogInfo stays null.
 */
package com.elnezo.account.floating.http;

import android.util.Log;

import com.elnezo.account.model.AccountBaseCallResult;

import org.json.JSONObject;

public class EventDialogCallResult extends AccountBaseCallResult{
	public EventDialogInfo eventDialogInfo;
	@Override
	public void fill(String jsonStr) throws Exception {
		JSONObject jsonObject, eventobject;
		try {
			Log.e("jy", jsonStr);
			jsonObject = new JSONObject(jsonStr);
			code = jsonObject.optInt("code");
			msg = jsonObject.optString("msg");
			if (code==0) {
				eventobject = jsonObject.getJSONObject("info");
				eventDialogInfo = new EventDialogInfo();
				eventDialogInfo.parseObject(eventobject);
			}
		} catch (Exception e) {
			code = -1;
			msg = "返回解析出错";
		}
	}
}
