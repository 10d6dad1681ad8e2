/*
 * Submits an identity-verification payload through AuthenticationProxy and turns the HTTP status
 * and the parsed CommonCallResult into one success flag and message for the caller. When the
 * server code is 200, the returned birthday, real name and ID number are written into the existing
 * Account instance before the callback fires, so a listener reading Account already sees them. An
 * empty payload skips the network and reports failure at once.
 */
package com.elnezo.account.floating.http;

import android.content.Context;
import android.text.TextUtils;

import com.elnezo.account.model.Account;
import com.elnezo.account.model.CommonCallResult;
import com.elnezo.http.AuthenticationProxy;
import com.elnezo.http.HttpCallback;
import com.elnezo.http.NetUtils;
import com.elnezo.http.ResponseCluster;

public class AuthenticationController {

	/**
	 * One proxy per controller instance; each call to authentication issues its own request
	 * through it.
	 */
	private AuthenticationProxy proxy = new AuthenticationProxy();
	
	public interface AuthenCallback {
		void authenCallback(boolean success,String callBackMsg);
	}
	
	public void authentication(final Context context, String data, final AuthenCallback callback){
		if (!TextUtils.isEmpty(data)) {
			proxy.authentication(data, new HttpCallback() {
				
				@Override
				public void callback(int status, ResponseCluster result) {
					boolean success = false;
					String callBackMsg = "网络连接失败，请重试";
					// The message starts as the network-failure text and is replaced by the
					// server's msg only when a body was parsed; here code 200, not 0, marks
					// success.
					if (NetUtils.isSuccessResponseCode(status)) {
						CommonCallResult callResult = (CommonCallResult) result;
						if (callResult != null) {
							callBackMsg = callResult.msg;
							if (callResult.code == 200) {
								success = true;
								
								//实名认证成功时,保存数据.
								if (!TextUtils.isEmpty(callResult.birthday)) {
									// Birthday is saved only when non-empty, so a blank value
									// never overwrites a stored one, while real name and ID number
									// are written unconditionally.
									Account.getExistedInstance().setUserInfo(Account.INFOKEY_BIRTHDAY, callResult.birthday, context);
								}
								Account.getExistedInstance().setUserInfo(Account.INFOKEY_REALNAME, callResult.realName, context);
								Account.getExistedInstance().setUserInfo(Account.INFOKEY_IDNO, callResult.idNo, context);
								
							}
						}
					}
					authencallback(callback, success, callBackMsg);
				}
			}, context ,CommonCallResult.class);
		} else {
			authencallback(callback, false, "认证失败");
		}
	}
	
	/**
	 * Null-safe dispatch shared by the network path and the empty-input path.
	 */
	private void authencallback(AuthenCallback callback,boolean success,String callBackMsg) {
		if (callback != null) {
			callback.authenCallback(success, callBackMsg);
		}
	}
}
