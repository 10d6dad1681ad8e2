/*
 * Holds a dialog's title, text and the two URL fields read from contentUrl and contentUrlLand;
 * optString turns missing keys into empty strings.
 */
package com.elnezo.account.floating.http;

import org.json.JSONObject;

public class EventDialogInfo {
	public String title;
	public String content;
	public String contentUrl;
	public String contentUrlLand;

	public void parseObject(JSONObject jsonObject){
		title = jsonObject.optString("title");
		content = jsonObject.optString("content");
		contentUrl = jsonObject.optString("contentUrl");
		contentUrlLand = jsonObject.optString("contentUrlLand");
	}
}
