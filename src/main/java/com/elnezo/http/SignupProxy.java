/*
 * Issues registration and availability-check requests through HttpTransactionBuilder, which
 * deliver their parsed results asynchronously to the callback. register sends a POST form. The
 * three check calls use GET, so their parameters become the URL query string. getToken and
 * checkRepetitionName wrap a single Cookie in a one-element list, because setCookie takes a list.
 */
package com.elnezo.http;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.cookie.Cookie;

public class SignupProxy
{

	/**
	 * 用户注册
	 * 
	 * @param cookies
	 * @param username
	 *            用户账号
	 * @param password
	 *            用户密码
	 * @param identityId
	 * @param captchaCode
	 *            图片验证码
	 * @param callback
	 */
	public void register(List<Cookie> cookies, String username, String password, String identityId,
			String captchaCode, HttpCallback callback, Context context, Class<? extends ResponseCluster> clazz)
	{
		// Held in a variable so the captcha can be appended after the other parameters.
		HttpTransactionBuilder builder = new HttpTransactionBuilder(context)
				.setURL("https://passport.sdk-vendor.example/clientapi/reg/Username").putParam("username", username).putParam("password", password)
				.putParam("identityId", identityId).putParam("mid", PhoneData.MID).setParseTo(clazz)
				.setCookie(cookies).setCallback(callback);
		// An empty captcha omits the captcha_code field, as in SigninProxy.signIn.
		if (!TextUtils.isEmpty(captchaCode))
			builder.putParam("captcha_code", captchaCode);
		builder.build().execute();
	}

	/**
	 * 是否可显示验证码
	 * 
	 * @param callback
	 */
	public void isShowCapcode(HttpCallback callback, Context context, Class<? extends ResponseCluster> clazz)
	{
		// With GET, mid is appended to the URL as ?mid=... rather than sent as a body.
		new HttpTransactionBuilder(context).setURL("https://passport.sdk-vendor.example/clientapi/check/IsShowCapCode")
				.putParam("mid", PhoneData.MID).setParseTo(clazz)
				.setMethod(HttpTransactionBuilder.Method.GET).setCallback(callback).build().execute();
	}

	public void getToken(Cookie cookies, HttpCallback callback, Context context,
			Class<? extends ResponseCluster> clazz)
	{
		// The cookie is wrapped in a new list, and run copies it into the request's cookie store.
		List<Cookie> cookieList = new ArrayList<Cookie>();
		cookieList.add(cookies);
		new HttpTransactionBuilder(context).setURL("https://passport.sdk-vendor.example/clientapi/check/AutoMakeToken")
				.putParam("mid", PhoneData.MID).setParseTo(clazz).setCookie(cookieList)
				.setMethod(HttpTransactionBuilder.Method.GET).setCallback(callback).build().execute();
	}

	public void checkRepetitionName(Cookie cookies, String value, HttpCallback callback,
			Context context, Class<? extends ResponseCluster> clazz)
	{
		List<Cookie> cookieList = new ArrayList<Cookie>();
		cookieList.add(cookies);
		// value goes into the GET query string, URL-encoded by HttpTransactionBuilder.
		new HttpTransactionBuilder(context).setURL("https://passport.sdk-vendor.example/clientapi/check/CheckRepetitionName").putParam("value", value)
				.putParam("mid", PhoneData.MID).setCookie(cookieList).setParseTo(clazz)
				.setMethod(HttpTransactionBuilder.Method.GET).setCallback(callback).build().execute();
	}
}
