/*
 * Parses the update-check response: code and msg always, and an UpdateInfo only when code is 0;
 * any parse error becomes code -1 with an error message.
 */
package com.elnezo.update;

import android.util.Log;

import com.elnezo.account.model.AccountBaseCallResult;

import org.json.JSONObject;

public class UpdateCallResult extends AccountBaseCallResult {
	public String updateString;
	public UpdateInfo updateInfo;
	@Override
	public void fill(String json) throws Exception {
		Log.i("json1", json);
		try{
		JSONObject jsonObject = new JSONObject(json);
		code=jsonObject.optInt("code");
		msg=jsonObject.optString("msg");
		if(code==0){
		// getJSONObject throws when "info" is missing, which lands in the catch and sets code to
		// -1.
		JSONObject jsonObject_info=jsonObject.getJSONObject("info");
		updateInfo=new UpdateInfo();
		updateInfo.parseObject(jsonObject_info);
		}
		}catch(Exception e){
			code=-1;
			msg="返回解析出错";
		}
	}

}
