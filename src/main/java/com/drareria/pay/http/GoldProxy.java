/*
 * Builds and executes one HTTP request for the gold count, sending the caller's data and the
 * platform constant. The reply is parsed into the given ResponseCluster subclass and handed to the
 * callback.
 */
package com.drareria.pay.http;

import android.content.Context;

import com.elnezo.http.HttpCallback;
import com.elnezo.http.HttpTransactionBuilder;
import com.elnezo.http.PhoneData;
import com.elnezo.http.ResponseCluster;

public class GoldProxy {
	public void getGoldNum(String data, HttpCallback callback, Context context,
			Class<? extends ResponseCluster> cls) {

		new HttpTransactionBuilder(context)
				.setURL("https://api.example/index.php?c=sdkApi&d=getGoldNum")
				.putParam("data", data)
				.putParam("platform",PhoneData.PLATFORM)
				.setParseTo(cls).setCallback(callback).build().execute();
	}
}
