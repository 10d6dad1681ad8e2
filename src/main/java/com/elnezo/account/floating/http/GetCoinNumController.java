/*
 * Fetches the signed-in user's coin balance. It reads the stored sign-in cookie, builds a JSON
 * object holding the SDK info for the saved game id, encodes it with DataUtils.strCode and sends
 * it through a fresh SigninProxy. The parsed CoinCallResult is reduced to success, message and
 * coin count for the caller.
 */
package com.elnezo.account.floating.http;

import android.content.Context;
import android.text.TextUtils;

import com.elnezo.account.floating.utils.PreferebceManager;
import com.elnezo.account.model.Account;
import com.elnezo.account.model.CoinCallResult;
import com.elnezo.http.DataUtils;
import com.elnezo.http.HttpCallback;
import com.elnezo.http.NetUtils;
import com.elnezo.http.ResponseCluster;
import com.elnezo.http.SigninProxy;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCoinNumController {


	public interface GetResultCallback {
		void getResult(boolean success, String msg, int coinNum);
	}

	public void getCoinNum(Context context,final GetResultCallback callback) {
		String cookie = Account.getExistedInstance().getUserInfo(Account.INFOKEY_SIGNINCOOKIE, context);
		
		SigninProxy proxy = new SigninProxy();
		String gameId = new PreferebceManager(context).getGameId();
		// Stays null if building the JSON throws, which routes to the failure branch with a coin
		// count of 0.
		String data = null;
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("sdkInfo", DataUtils.getSDKInfo(gameId, context));
			data = DataUtils.strCode(jsonObject.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}if (!TextUtils.isEmpty(data)) {
			proxy.getCoinNum(data, cookie, new HttpCallback() {
				
				@Override
				public void callback(int status, ResponseCluster result) {
					boolean success = false;
					String succMsg = "网络连接失败，请重试";
					// Defaults to 0 on a network failure; once a response is parsed, its coinNum
					// is passed on even when isOk is false.
					int coinNum = 0;
					if (NetUtils.isSuccessResponseCode(status)) {
						CoinCallResult callResult = (CoinCallResult) result;
						if (callResult != null && callResult.isOk()) {
							success = true;
						}
						succMsg = callResult.msg;
						coinNum = callResult.coinNum;
					}
					getCallBack(callback, success, succMsg, coinNum);
				}
			}, context, CoinCallResult.class);
		} else {
			getCallBack(callback, false, "获取失败", 0);
		}
	}
	
	private void getCallBack(GetResultCallback callback,boolean success,String msg, int coinNum) {
		if (callback != null) {
			callback.getResult(success, msg, coinNum);
		}
	}
}
