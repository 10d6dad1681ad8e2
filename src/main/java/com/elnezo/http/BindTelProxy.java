/*
 * Sends the phone-binding requests of the passport client API. Each public method starts from
 * post(), which fixes the base address, the mid param, the cookie header, the parse class and the
 * callback. The method then adds its own params and calls build().execute(), so it returns at once
 * and the reply arrives through the callback.
 */
package com.elnezo.http;

import android.content.Context;

/**
 * Bind or change the account's phone. cookie is the sign-in cookie (Account key 15), sent as the
 * cookie header like the other passport calls of a signed-in user.
 */
public class BindTelProxy
{
	private static final String URL = "https://passport.example/clientapi/phone/";

	/**
	 * The builder is returned unbuilt so each caller can add params first; path is appended to the
	 * base, e.g. "bind" ends the address in phone/bind.
	 */
	private HttpTransactionBuilder post(Context context, String path, String cookie, HttpCallback callback,
			Class<? extends ResponseCluster> clazz)
	{
		return new HttpTransactionBuilder(context).setURL(URL + path).putParam("mid", PhoneData.MID)
				.setHeader(cookie).setParseTo(clazz).setCallback(callback);
	}

	/** 发送绑定验证码到新手机号 */
	public void sendBindCode(String cookie, String phone, HttpCallback callback, Context context,
			Class<? extends ResponseCluster> clazz)
	{
		post(context, "sendBindCode", cookie, callback, clazz).putParam("phone", phone).build().execute();
	}

	/** 发送验证码到已绑定的手机号 */
	public void sendVerifyCode(String cookie, HttpCallback callback, Context context,
			Class<? extends ResponseCluster> clazz)
	{
		// Sends no phone number, only mid and the cookie header.
		post(context, "sendVerifyCode", cookie, callback, clazz).build().execute();
	}

	/** 验证已绑定手机号收到的验证码 */
	public void checkVerifyCode(String cookie, String verifyCode, HttpCallback callback, Context context,
			Class<? extends ResponseCluster> clazz)
	{
		post(context, "checkVerifyCode", cookie, callback, clazz).putParam("verify_code", verifyCode).build()
				.execute();
	}

	/** 换绑: 发送验证码到新手机号, verifyCode 为旧手机号已通过的验证码 */
	public void sendEditCode(String cookie, String phone, String verifyCode, HttpCallback callback,
			Context context, Class<? extends ResponseCluster> clazz)
	{
		// The only request that carries both a new phone and a verify code before the final edit
		// call.
		post(context, "sendEditCode", cookie, callback, clazz).putParam("phone", phone)
				.putParam("verify_code", verifyCode).build().execute();
	}

	/** 绑定手机号 */
	public void bindTel(String cookie, String phone, String verifyCode, HttpCallback callback, Context context,
			Class<? extends ResponseCluster> clazz)
	{
		post(context, "bind", cookie, callback, clazz).putParam("phone", phone).putParam("verify_code", verifyCode)
				.build().execute();
	}

	/** 换绑手机号 */
	public void editTel(String cookie, String phone, String verifyCode, HttpCallback callback, Context context,
			Class<? extends ResponseCluster> clazz)
	{
		post(context, "edit", cookie, callback, clazz).putParam("phone", phone).putParam("verify_code", verifyCode)
				.build().execute();
	}
}
