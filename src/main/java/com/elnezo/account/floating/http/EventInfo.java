/*
 * Holds one event url; a missing key yields an empty string.
 */
package com.elnezo.account.floating.http;

import org.json.JSONObject;

public class EventInfo {
	public String url;

	public void parseObject(JSONObject jsonObject){
		url = jsonObject.optString("url");
	}
}
