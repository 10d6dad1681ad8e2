/*
 * Queries the gold count through GoldProxy and passes it to GoldCallback.showGold only when every
 * check on the reply succeeds.
 */
package com.drareria.pay.http;

import android.content.Context;
import android.text.TextUtils;

import com.elnezo.http.HttpCallback;
import com.elnezo.http.NetUtils;
import com.elnezo.http.ResponseCluster;

/**
 * 金币
 *
 */
public class GoldController {
	/**
	 * 查询回调
	 * 
	 */
	public interface GoldCallback {
		void showGold(int num);
	}

	private GoldProxy proxy = new GoldProxy();

	/**
	 * Returns without sending a request when callback is null or data is empty, so the caller is
	 * never notified in those cases.
	 */
	public void getGoldNum(Context context, String data, final GoldCallback callback) {
		if (callback == null) {
			return;
		}
		if (TextUtils.isEmpty(data)) {
			return;
		}
		proxy.getGoldNum(data, new HttpCallback() {

			@Override
			public void callback(int statusCode, ResponseCluster response) {
				if (!NetUtils.isSuccessResponseCode(statusCode)) {
					return;
				}
				// The cast holds because GoldCallResult.class is passed to the proxy as the parse
				// target.
				GoldCallResult result = (GoldCallResult) response;

				if (result == null) {
					return;
				}
				if (result.code != 0) {
					return;
				}
				int gold = result.gold;
				// Only positive counts reach the callback; an HTTP failure, a nonzero code or a
				// zero count end silently.
				if (gold > 0) {
					callback.showGold(gold);
				}
			}
		}, context, GoldCallResult.class);
	}
}
