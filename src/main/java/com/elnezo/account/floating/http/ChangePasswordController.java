/*
 * Offers two password-change requests that both report to a SigninCallBack with a success flag and
 * a message. The first sends an already-encoded data payload with the platform tag and treats
 * response code 0 as success. The second sends the old and new passwords with the stored sign-in
 * cookie as header and, on success, saves the returned cookie through the inherited
 * saveSigninCookie so later authenticated calls use it.
 */
package com.elnezo.account.floating.http;

import android.content.Context;

import com.elnezo.account.BaseController;
import com.elnezo.account.model.Account;
import com.elnezo.account.model.SigninCallResult;
import com.elnezo.http.HttpCallback;
import com.elnezo.http.HttpTransactionBuilder;
import com.elnezo.http.NetUtils;
import com.elnezo.http.PhoneData;
import com.elnezo.http.ResponseCluster;

public class ChangePasswordController extends BaseController{

	public void changePassword(Context context,String data,final SigninCallBack changeResultCallBack) {
		new HttpTransactionBuilder(context)
				.setURL("https://assistant.example/index.php?c=sdkApi&d=updatePassword")
				.putParam("data", data)
				.putParam("platform", PhoneData.PLATFORM)
				.setParseTo(ChangePasswordCallResult.class)
				.setCallback(new HttpCallback() {

					@Override
					public void callback(int status, ResponseCluster result) {
						boolean success = false;
						String callBackMsg = "网络连接失败，请重试";
						// Only exact status 200 counts here, unlike the other overload, which asks
						// NetUtils.isSuccessResponseCode.
						if (status == 200) {
							ChangePasswordCallResult callResult = (ChangePasswordCallResult) result;
							if (callResult != null && callResult.code == 0) {
								success = true;
							}
							callBackMsg = callResult.msg;
						}
						if (changeResultCallBack != null) {
							changeResultCallBack.callback(success, callBackMsg);
						}
					}
				}).build().execute();
	}

	/**
	 * 修改密码成功后需要保存新的cookie
	 */
	public void changePassword(final Context context,String password,String newPassword,final SigninCallBack changeResultCallBack) {
		// Read before the request is built; this cookie authenticates the call and is replaced
		// after a successful change.
		String cookie = Account.getExistedInstance().getUserInfo(Account.INFOKEY_SIGNINCOOKIE, context);

		new HttpTransactionBuilder(context)
				.setURL("https://passport.example/clientapi/password")
				.putParam("password", password)
				.putParam("password_new", newPassword)
				.setHeader(cookie)
				.setParseTo(SigninCallResult.class)
				.setCallback(new HttpCallback() {

					@Override
					public void callback(int status, ResponseCluster result) {
						boolean success = false;
						String callBackMsg = "网络连接失败，请重试";
						if (NetUtils.isSuccessResponseCode(status)) {
							SigninCallResult callResult = (SigninCallResult) result;
							// Success is decided by SigninCallResult.isOk, and the new cookie is
							// stored before the callback runs, so the caller already sees it.
							if (callResult != null && callResult.isOk()) {
								//储存新 cookie
								saveSigninCookie(callResult.signinCookie, context);
								success = true;
							}
							callBackMsg = callResult.msg;
						}
						if (changeResultCallBack != null) {
							changeResultCallBack.callback(success, callBackMsg);
						}
					}
				}).build().execute();
	}
	
}
