/*
 * Holds one user's profile, copied from a JSON object by parseObject. Missing string keys become
 * "" and missing numbers become 0. The birthday is the one field read only under a condition.
 */
package com.elnezo.account.model;

import org.json.JSONObject;

public class UserInfo {

	/**
	 * regType holds one of these three strings as received; parseObject does not check it.
	 */
	public static final String regTypePassword = "0";
	
	public static final String regTypeQQ = "1";
	
	public static final String regTypeCodeMsg = "2";
	
	public String uId;

	public String passid;
	
	public String uName;
	
	public String phone;

	public String regType;
	
	public String avatarURL;
	
	public int coinNum;
	
	public int payActRedPoint;
	
	public int isRealName;
	
	public int forceRealName;

	public String birthday;

	public String idNo;
	public String realName;

	public void parseObject(JSONObject jsonObject) {
		
		uName = jsonObject.optString("uname");
		uId = jsonObject.optString("uid");
		passid = jsonObject.optString("passid");
		avatarURL = jsonObject.optString("avatar");
		regType = jsonObject.optString("regType");
		phone = jsonObject.optString("phone");
		coinNum = jsonObject.optInt("coinNum");
		payActRedPoint = jsonObject.optInt("payActRedPoint");
		// When the key is absent, isRealName is 0.
		isRealName = jsonObject.optInt("isRealName",0);

		// Only isCheckIDInfo equal to 1 (Account.FORCE_REAL_NAME) makes the birthday get read;
		// otherwise birthday stays null.
		forceRealName = jsonObject.optInt("isCheckIDInfo",0);
		if (forceRealName == Account.FORCE_REAL_NAME) {
			birthday = jsonObject.optString("birthDay");
		}
		// realName and idNo are read whatever isCheckIDInfo says, and are "" when absent.
		realName = jsonObject.optString("realName");
		idNo = jsonObject.optString("idNo");

	}
}
