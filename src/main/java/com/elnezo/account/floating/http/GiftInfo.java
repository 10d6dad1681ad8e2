/*
 * Maps one gift entry of the list response onto public fields; opt accessors never throw, so
 * missing strings become empty and missing integers 0. The key id fills giftId and addTime fills
 * addtime, so field names do not match keys one to one.
 */
package com.elnezo.account.floating.http;

import org.json.JSONObject;

public class GiftInfo {
	public String giftId;
	public String softId;
	public String sort;
	public String tj;
	public String name;
	public String type;
	public String content;
	public String tip;
	public String startTime;
	public String startDate;
	public String endTime;
	public String endDate;
	/**
	 * status, total, sent and btnStatus are read with optInt, so a non-numeric value also becomes
	 * 0.
	 */
	public int status;
	public int total;
	public int sent;
	public String addtime;
	public String userGiftCode;
	public int btnStatus;
	
	public void parseObject(JSONObject object) {
		giftId = object.optString("id");
		softId = object.optString("softId");
		sort = object.optString("sort");
		tj = object.optString("tj");
		name = object.optString("name");
		type = object.optString("type");
		content = object.optString("content");
		tip = object.optString("tip");
		startTime = object.optString("startTime");
		startDate = object.optString("startDate");
		endTime = object.optString("endTime");
		endDate = object.optString("endDate");
		status = object.optInt("status");
		total = object.optInt("total");
		sent = object.optInt("sent");
		addtime = object.optString("addTime");
		userGiftCode = object.optString("userGiftCode");
		btnStatus = object.optInt("btnStatus");
	}
}
