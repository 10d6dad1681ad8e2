package com.elnezo.http;

import android.content.Context;

import java.util.List;

import org.apache.http.cookie.Cookie;

/**
 * Each method sends one asynchronous POST with MID and the given cookies, and the result is parsed
 * into a new instance of clazz. Cookies from a 200 response reach callback.saveHttpCookie, and
 * passing them into the next call keeps the session.
 */
public class SigninByPhoneProxy
{

	/**
	 * 检查用户输入的手机号
	 * 
	 * @param cookies
	 * @param phone
	 *            手机号
	 * @param checkCode
	 *            验证码
	 * @param callback
	 */
	public void checkPhoneNumber(List<Cookie> cookies, String phone, String checkCode, BaseHttpCallback callback,
			Context context, Class<? extends ResponseCluster> clazz)
	{
		new HttpTransactionBuilder(context).setURL(Constants.URL_CHECK_PHONENUMBER)
				.putParam("phone", phone).putParam("check_code", checkCode)
				.putParam("mid", PhoneData.MID).setCookie(cookies).setParseTo(clazz)
				.setCallback(callback).build().execute();
	}

	/**
	 * 短信获取登录Code
	 * 
	 * @param cookies
	 * @param phone
	 *            手机号
	 * @param checkCode
	 *            验证码
	 * @param callback
	 */
	public void fetchLoginCode(List<Cookie> cookies, String phone, String checkCode, BaseHttpCallback callback,
			Context context, Class<? extends ResponseCluster> clazz)
	{
		new HttpTransactionBuilder(context).setURL(Constants.URL_FETCH_LOGIN_CODE)
				.putParam("phone", phone).putParam("check_code", checkCode).putParam("mid", PhoneData.MID)
				.setCookie(cookies).setParseTo(clazz).setCallback(callback).build().execute();
	}

	/**
	 * 通过短信验证码登录
	 * 
	 * @param cookies
	 * @param phone
	 *            手机号
	 * @param verifyCode
	 *            短信验证码
	 * @param callback
	 */
	public void loginByMsgcode(List<Cookie> cookies, String phone, String verifyCode, BaseHttpCallback callback,
			Context context, Class<? extends ResponseCluster> clazz)
	{
		// Login and registration send the SMS code as verify_code, while the fetch calls send
		// check_code.
		new HttpTransactionBuilder(context).setURL(Constants.URL_LOGIN_BY_CODE)
				.putParam("phone", phone).putParam("verify_code", verifyCode)
				.putParam("mid", PhoneData.MID).setCookie(cookies).setParseTo(clazz)
				.setCallback(callback).build().execute();
	}

	/**
	 * 获取注册Code
	 * 
	 * @param cookies
	 * @param phone
	 *            手机号
	 * @param checkCode
	 *            验证码
	 * @param callback
	 */
	public void fetchRegCode(List<Cookie> cookies, String phone, String checkCode, BaseHttpCallback callback,
			Context context, Class<? extends ResponseCluster> clazz)
	{
		// Same parameters as fetchLoginCode; only the endpoint differs.
		new HttpTransactionBuilder(context).setURL(Constants.URL_FETCH_REG_CODE)
				.putParam("phone", phone).putParam("check_code", checkCode).putParam("mid", PhoneData.MID)
				.setCookie(cookies).setParseTo(clazz).setCallback(callback).build().execute();
	}

	/**
	 * 手机注册
	 * 
	 * @param cookies
	 * @param phone
	 *            手机号
	 * @param verifyCode
	 *            短信验证码
	 * @param callback
	 */
	public void regByMsgcode(List<Cookie> cookies, String phone, String verifyCode, BaseHttpCallback callback,
			Context context, Class<? extends ResponseCluster> clazz)
	{
		new HttpTransactionBuilder(context).setURL(Constants.URL_REG_BY_CODE)
				.putParam("phone", phone).putParam("verify_code", verifyCode)
				.putParam("mid", PhoneData.MID).setCookie(cookies).setParseTo(clazz)
				.setCallback(callback).build().execute();
	}
}
