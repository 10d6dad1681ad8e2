/*
 * Builds and executes the two gift requests used by GiftController: the gift list and a gift-code
 * fetch. Both send the encoded data string and the platform tag, parse into the response class the
 * caller supplies and report through the caller's HttpCallback. The only difference is the
 * endpoint action.
 */
package com.elnezo.account.floating.http;

import android.content.Context;

import com.elnezo.http.HttpCallback;
import com.elnezo.http.HttpTransactionBuilder;
import com.elnezo.http.PhoneData;
import com.elnezo.http.ResponseCluster;

public class GiftProxy {
	public void getGift(String data, HttpCallback callback, Context context,
			Class<? extends ResponseCluster> responseFormat) {
		new HttpTransactionBuilder(context)
				.setURL("http://assistant.example/index.php?c=sdkApi&d=getGiftList")
				.putParam("data", data)
				.putParam("platform", PhoneData.PLATFORM)
				.setParseTo(responseFormat).setCallback(callback).build()
				.execute();
	}
	
	/**
	 * GiftController.refreshGift calls this with RefreshGiftCallResult as the parse target.
	 */
	public void refreshGift(String data, HttpCallback callback, Context context,
			Class<? extends ResponseCluster> responseFormat) {
		new HttpTransactionBuilder(context)
				.setURL("http://assistant.example/index.php?c=sdkApi&d=getGiftCode")
				.putParam("data", data)
				.putParam("platform", PhoneData.PLATFORM)
				.setParseTo(responseFormat).setCallback(callback).build()
				.execute();
	}
}
