/*
 * Sends the phone-binding requests for the signed-in user: a bind code, a verification code, a
 * code check, a code for changing the number, binding a number and changing it. Every method reads
 * the sign-in cookie from Account, calls the matching BindTelProxy request, and maps the reply in
 * the same way before passing a message and a success flag to BaseController's signInCallBack. The
 * flag is true only when the HTTP status counts as success and the parsed CommonCallResult is
 * non-null and isOk.
 */
package com.elnezo.account.floating;

import android.content.Context;

import com.elnezo.account.BaseController;
import com.elnezo.account.model.Account;
import com.elnezo.account.model.CommonCallResult;
import com.elnezo.http.BindTelProxy;
import com.elnezo.http.HttpCallback;
import com.elnezo.http.NetUtils;
import com.elnezo.http.ResponseCluster;

public class BindTelController extends BaseController {

	/**
	 * Used both to read the cookie and as the request context for every call.
	 */
	private Context context;
	/**
	 * One proxy per controller, shared by all six requests.
	 */
	private BindTelProxy proxy;

	public BindTelController(Context context) {
		this.context = context;
		proxy = new BindTelProxy();
	}
	
	
	/**
	 * 发送绑定手机号吗
	 * @param loginName 手机号
	 * @param callback
	 */
	public void sendBindCode(String loginName, final SigninCallBack callback) {
		// The cookie is read on each call, so the request carries whatever sign-in value Account
		// holds at that moment.
		String cookie = Account.getExistedInstance().getUserInfo(Account.INFOKEY_SIGNINCOOKIE, context);
		proxy.sendBindCode(cookie, loginName, new HttpCallback() {
			
			@Override
			public void callback(int statusCode, ResponseCluster state) {
				// Default text ("network connection failed, please retry"), kept when the status
				// is not a success or the result is null.
				String msg = "网络连接失败，请重试";
				boolean ok = false;
				// Trace: a success status with a result whose isOk is false gives ok=false and the
				// server's msg; a failing status gives ok=false and the default text.
				if (NetUtils.isSuccessResponseCode(statusCode)) {
					CommonCallResult result = (CommonCallResult) state;
					if (result!=null && result.isOk()) {
						ok = true;
					}
					if (result != null) {
						// The server's msg replaces the default whenever a result exists, so a
						// rejection still reports the server's reason.
						msg = result.msg;
					}
				}
				// With a null callback the request is still sent and its outcome is dropped.
				if (callback!=null) {
					signInCallBack(callback, msg, ok);
				}
			}
		}, context, CommonCallResult.class);
	}
	
	/**
	 * 发送验证码
	 * @param callback
	 */
	public void sendVerifyCode(final SigninCallBack callback) {
		String cookie = Account.getExistedInstance().getUserInfo(Account.INFOKEY_SIGNINCOOKIE, context);
		// Same reply mapping as sendBindCode; this request carries only the cookie.
		proxy.sendVerifyCode(cookie, new HttpCallback() {
			
			@Override
			public void callback(int statusCode, ResponseCluster state) {
				String msg = "网络连接失败，请重试";
				boolean ok = false;
				if (NetUtils.isSuccessResponseCode(statusCode)) {
					CommonCallResult result = (CommonCallResult) state;
					if (result!=null && result.isOk()) {
						ok = true;
					}
					if (result != null) {
						msg = result.msg;
					}
				}
				if (callback!=null) {
					signInCallBack(callback, msg, ok);
				}
			}
		}, context, CommonCallResult.class);
	}
	
	
	/**
	 * 验证验证码
	 * @param callback
	 */
	public void checkVerifyCode(String verifyCode , final SigninCallBack callback) {
		String cookie = Account.getExistedInstance().getUserInfo(Account.INFOKEY_SIGNINCOOKIE, context);
		// Sends the entered code with the cookie; the mapping matches sendBindCode.
		proxy.checkVerifyCode(cookie, verifyCode, new HttpCallback() {
			
			@Override
			public void callback(int statusCode, ResponseCluster state) {
				String msg = "网络连接失败，请重试";
				boolean ok = false;
				if (NetUtils.isSuccessResponseCode(statusCode)) {
					CommonCallResult result = (CommonCallResult) state;
					if (result!=null && result.isOk()) {
						ok = true;
					}
					if (result != null) {
						msg = result.msg;
					}
				}
				if (callback!=null) {
					signInCallBack(callback, msg, ok);
				}
			}
		}, context, CommonCallResult.class);
	}
	
	
	/**
	 * 换绑 发送验证码
	 * @param callback
	 */
	public void sendEditCode(String phone, String verifyCode, final SigninCallBack callback) {
		String cookie = Account.getExistedInstance().getUserInfo(Account.INFOKEY_SIGNINCOOKIE, context);
		// Sends the new phone and the code with the cookie, mapped as in sendBindCode.
		proxy.sendEditCode(cookie, phone, verifyCode, new HttpCallback() {
			
			@Override
			public void callback(int statusCode, ResponseCluster state) {
				String msg = "网络连接失败，请重试";
				boolean ok = false;
				if (NetUtils.isSuccessResponseCode(statusCode)) {
					CommonCallResult result = (CommonCallResult) state;
					if (result!=null && result.isOk()) {
						ok = true;
					}
					if (result != null) {
						msg = result.msg;
					}
				}
				if (callback!=null) {
					signInCallBack(callback, msg, ok);
				}
			}
		}, context, CommonCallResult.class);
	}
	
	
	/**
	 * 绑定手机号
	 * @param loginName 手机号
	 * @param verifyCode 验证码
	 * @param callback
	 */
	public void bindTel(String loginName, String verifyCode, final SigninCallBack callback) {
		String cookie = Account.getExistedInstance().getUserInfo(Account.INFOKEY_SIGNINCOOKIE, context);
		// Binds loginName using verifyCode; the outcome is mapped as in sendBindCode.
		proxy.bindTel(cookie, loginName, verifyCode, new HttpCallback() {
			
			@Override
			public void callback(int statusCode, ResponseCluster state) {
				String msg = "网络连接失败，请重试";
				boolean ok = false;
				if (NetUtils.isSuccessResponseCode(statusCode)) {
					CommonCallResult result = (CommonCallResult) state;
					if (result!=null && result.isOk()) {
						ok = true;
					}
					if (result != null) {
						msg = result.msg;
					}
				}
				if (callback!=null) {
					signInCallBack(callback, msg, ok);
				}
			}
		}, context, CommonCallResult.class);
	}
	
	/**
	 * 换绑手机号
	 * @param loginName 手机号
	 * @param verifyCode 验证码
	 * @param callback
	 */
	public void editTel(String loginName, String verifyCode, final SigninCallBack callback) {
		String cookie = Account.getExistedInstance().getUserInfo(Account.INFOKEY_SIGNINCOOKIE, context);
		// Moves the account to loginName using verifyCode, with the same reply mapping.
		proxy.editTel(cookie, loginName, verifyCode, new HttpCallback() {
			
			@Override
			public void callback(int statusCode, ResponseCluster state) {
				String msg = "网络连接失败，请重试";
				boolean ok = false;
				if (NetUtils.isSuccessResponseCode(statusCode)) {
					CommonCallResult result = (CommonCallResult) state;
					if (result!=null && result.isOk()) {
						ok = true;
					}
					if (result != null) {
						msg = result.msg;
					}
				}
				if (callback!=null) {
					signInCallBack(callback, msg, ok);
				}
			}
		}, context, CommonCallResult.class);
	}
}
