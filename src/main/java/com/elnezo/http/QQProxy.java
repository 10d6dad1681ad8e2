/*
 * Sends a sign-in POST with the app id, mid and access token through HttpTransactionBuilder and
 * returns at once. The parsed result reaches the callback on the main thread.
 */
package com.elnezo.http;

import android.content.Context;

public class QQProxy
{

	/**
	 * QQ登录http请求
	 * 
	 * @param appId
	 * @param accessToken
	 * @param callback
	 */
	public void qqSignIn(String appId, String accessToken, HttpCallback callback, Context context,
			Class<? extends ResponseCluster> clazz)
	{
		new HttpTransactionBuilder(context).setURL("https://passport.sdk-vendor.example/clientapi/qq/remote")
				.putParam("appid", appId).putParam("mid", PhoneData.MID)
				.putParam("access_token", accessToken).setParseTo(clazz).setCallback(callback).build().execute();
	}
}
