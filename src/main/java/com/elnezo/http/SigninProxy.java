/*
 * Wraps account sign-in and user-data requests as fire-and-forget POSTs built with
 * HttpTransactionBuilder. Each result is parsed into a new instance of the given ResponseCluster
 * class and delivered to the callback. Some methods pass a saved cookie list, while others send a
 * raw cookie header string. Every method returns before its request runs.
 */
package com.elnezo.http;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import org.apache.http.cookie.Cookie;

public class SigninProxy
{

	/**
	 * 登录
	 * 
	 * @param cookies
	 * @param username
	 *            用户账号
	 * @param password
	 *            用户密码
	 * @param captchaCode
	 *            图片验证码
	 * @param callback
	 */
	public void signIn(List<Cookie> cookies, String username, String password, String captchaCode,
			HttpCallback callback, Context context, Class<? extends ResponseCluster> clazz)
	{
		// Kept in a variable so the captcha can be added conditionally. putParam after setCallback
		// still works, because the builder keeps mutating the same transaction until build.
		HttpTransactionBuilder builder = new HttpTransactionBuilder(context).setURL(Constants.URL_SIGNIN_NEW)
				.putParam("username", username).putParam("password", password)
				.putParam("mid", PhoneData.MID).setCookie(cookies).setParseTo(clazz)
				.setCallback(callback);
		// A null or empty captcha omits the field entirely instead of sending an empty value.
		if (!TextUtils.isEmpty(captchaCode))
			builder.putParam("captcha_code", captchaCode);
		builder.build().execute();
	}

	/**
	 * 自动登录
	 * 
	 * @param passId
	 *            用户当前passid
	 * @param token
	 *            对应的token
	 */
	public void signInAuto(String passId, String token, HttpCallback callback, Context context,
			Class<? extends ResponseCluster> clazz)
	{
		// This overload sends passid and token without the mid parameter that the other sign-in
		// calls add.
		new HttpTransactionBuilder(context).setURL("https://assistant.sdk-vendor.example/index.php?c=member&d=autoLogin").setParseTo(clazz)
				.putParam("passid", passId).putParam("token", token).setCallback(callback)
				.build().execute();

	}

	/**
	 * Authenticates with the header string, which is sent as the request's cookie header, instead
	 * of a cookie list.
	 */
	public void signInAuto(String header, HttpCallback callback, Context context,
			Class<? extends ResponseCluster> clazz)
	{
		new HttpTransactionBuilder(context).setURL(Constants.URL_SIGNIN_AUTO)
				.putParam("mid", PhoneData.MID).setParseTo(clazz).setHeader(header)
				.setCallback(callback).build().execute();
	}

	/**
	 * 使用token自动登录
	 * 
	 * @param passId
	 *            用户当前passid
	 * @param access
	 *            对应的token
	 * @param callback
	 */
	public void signInAutoWithToken(String passId, String access, HttpCallback callback, Context context,
			Class<? extends ResponseCluster> clazz)
	{
		new HttpTransactionBuilder(context).setURL(Constants.URL_SIGNIN_AUTO_TOKEN).setParseTo(clazz)
				.putParam("passid", passId).putParam("access", access).putParam("mid", PhoneData.MID)
				.setCallback(callback).build().execute();

	}
	
	/*获取用户信息*/
	public void getUserInfo(String data, String actionType, String header, HttpCallback callback, Context context,
			Class<? extends ResponseCluster> clazz){
		// Sends platform and belong from PhoneData plus the caller's data and actionType, with
		// header as the cookie header.
		new HttpTransactionBuilder(context).setURL("https://assistant.sdk-vendor.example/index.php?c=apiGameSdk&d=getGameUserInfo").putParam("platform", PhoneData.PLATFORM)
		.putParam("belong", PhoneData.BELONG).putParam("data", data).putParam("actionType", actionType).setParseTo(clazz).setHeader(header)
		.setCallback(callback).build().execute();
	}
	
	/*获取当前用户的金币数量*/
	public void getCoinNum(String data, String header, HttpCallback callback, Context context,
			Class<? extends ResponseCluster> clazz){
		// Same request shape as getUserInfo, but with no actionType.
		new HttpTransactionBuilder(context).setURL("https://assistant.sdk-vendor.example/index.php?c=apiGameSdk&d=getUserCoinNum").putParam("platform", PhoneData.PLATFORM)
		.putParam("belong", PhoneData.BELONG).putParam("data", data).setParseTo(clazz).setHeader(header)
		.setCallback(callback).build().execute();
	}
}
