package com.elnezo.http;

/**
 * Passport addresses. Password and cookie/token sign-in sit on the host of the sign-in captcha;
 * the SMS ones on the host of the SMS captcha (SignInByMsgCodeController), so the captcha session
 * cookie goes with them.
 */
public class Constants
{
	public static final String URL_SIGNIN_NEW = "https://passport.accounts.example/clientapi/login/Username";

	public static final String URL_SIGNIN_AUTO = "https://passport.accounts.example/clientapi/login/Cookie";

	public static final String URL_SIGNIN_AUTO_TOKEN = "https://passport.accounts.example/clientapi/login/Token";

	public static final String URL_CHECK_PHONENUMBER = "https://passport.example/clientapi/check/Phone";

	public static final String URL_FETCH_LOGIN_CODE = "https://passport.example/clientapi/sms/LoginCode";

	public static final String URL_LOGIN_BY_CODE = "https://passport.example/clientapi/login/Phone";

	public static final String URL_FETCH_REG_CODE = "https://passport.example/clientapi/sms/RegCode";

	public static final String URL_REG_BY_CODE = "https://passport.example/clientapi/reg/Phone";
}
