/*
 * Posts a real-name check to the game SDK server. The caller's already encoded data goes out with
 * the fixed platform and belong params, and the reply is parsed into clazz before the callback
 * runs.
 */
package com.elnezo.http;

import android.content.Context;

public class AuthenticationProxy
{

	/**
	 * 实名认证
	 * 
	 * @param data
	 *            strCode of {"request":{uid, realName, idNo}, "sdkInfo"}
	 */
	public void authentication(String data, HttpCallback callback, Context context,
			Class<? extends ResponseCluster> clazz)
	{
		new HttpTransactionBuilder(context).setURL("https://assistant.sdk-vendor.example/index.php?c=apiGameSdk&d=realNameAuth")
				.putParam("platform", PhoneData.PLATFORM).putParam("belong", PhoneData.BELONG).putParam("data", data)
				.setParseTo(clazz).setCallback(callback).build().execute();
	}
}
