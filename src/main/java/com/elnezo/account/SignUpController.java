/*
 * Runs an account sign-up flow against a remote service. isNeedCaptchacode and getVerifyCode run
 * their own HTTP requests on background threads, and post their results back through mHandler.
 * They also store session cookies in cookieCheck and cookieCapcode, which checkUsername and
 * register later send through proxy. So those two calls should finish before a name check or
 * registration. register chains two requests: it fetches a token, then posts the registration. On
 * success it saves the sign-in cookie and passes the callback on to getUserInfo.
 */
package com.elnezo.account;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;

import com.elnezo.account.model.CommonCallResult;
import com.elnezo.account.model.SigninCallResult;
import com.elnezo.account.model.TokenCallResult;
import com.elnezo.http.HttpCallback;
import com.elnezo.http.NetUtils;
import com.elnezo.http.ResponseCluster;
import com.elnezo.http.SignupProxy;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

class SignUpController extends BaseController
{
	private SignupProxy proxy;
	/**
	 * Built with no Looper argument, so it binds to the thread that constructs the controller;
	 * posts from the worker threads run there.
	 */
	private Handler mHandler = new Handler();
	private Context mContext;
	/**
	 * Session cookie for name checks and registration: the first cookie from isNeedCaptchacode, or
	 * the "U" cookie from getVerifyCode when still unset.
	 */
	private Cookie cookieCheck = null;
	/**
	 * The "PHPSESSID" cookie from the captcha response, sent as the second cookie in register.
	 */
	private Cookie cookieCapcode = null;
	private boolean isCalling = false;
	/**
	 * True only after a 200 response whose code is 1, meaning a captcha must be shown.
	 */
	boolean show = false;
	private Bitmap bit;

	public SignUpController(Context context)
	{
		this.mContext = context;
		proxy = new SignupProxy();
	}

	/**
	 * Failures in the token step are reported with signInCallBack and a message. Failures in the
	 * registration step are reported with registerCallback and also carry a code.
	 */
	public void register(final String username, final String password, final String capcode,
			final RegisterCallBack callBack)
	{
		proxy.getToken(cookieCheck, new HttpCallback() {
			public void callback(int statusCode, ResponseCluster response)
			{
				boolean result = false;
				String msg = "网络连接失败，请重试";
				if (NetUtils.isSuccessResponseCode(statusCode))
				{
					TokenCallResult tokenResult = (TokenCallResult) response;
					msg = tokenResult.msg;
					if ((null != tokenResult) && tokenResult.isOk())
					{
						result = true;
						String token = tokenResult.token;

						// Session cookie first, captcha cookie second; each entry is null if the
						// call that sets it has not run or found no such cookie.
						List<Cookie> cookies = new ArrayList<Cookie>();
						cookies.add(cookieCheck);
						cookies.add(cookieCapcode);

						proxy.register(cookies, username, password, token, capcode, new HttpCallback() {
							public void callback(int statusCode, ResponseCluster response)
							{
								boolean result = false;
								String msg = "网络连接失败，请重试";
								// Reported when the HTTP status is not a success, since no server
								// code exists then.
								int code = 404;
								if (NetUtils.isSuccessResponseCode(statusCode))
								{
									SigninCallResult signinResult = (SigninCallResult) response;
									msg = signinResult.msg;
									code = signinResult.code;
									if ((null != signinResult) && signinResult.isOk())
									{
										result = true;
										saveSigninCookie(signinResult.signinCookie, mContext);
										getUserInfo(ACTION_REGISTER, callBack, mContext);
									}
								}
								// Success is not reported here, because callBack is handed to
								// getUserInfo instead.
								if (!result)
								{
									registerCallback(callBack, result, msg, code);
								}
							}
						}, mContext, SigninCallResult.class);
					}
				}
				// When the token is accepted, the nested registration callback becomes responsible
				// for answering callBack.
				if (!result)
				{
					signInCallBack(callBack, msg, result);
				}
			}
		}, mContext, TokenCallResult.class);
	}

	public void checkUsername(final String userName, final SigninCallBack callback)
	{
		// TextUtils.isEmpty is true for null as well as "", so both answer false at once without a
		// request.
		if (!TextUtils.isEmpty(userName))
		{
			proxy.checkRepetitionName(cookieCheck, userName, new HttpCallback() {
				public void callback(int statusCode, ResponseCluster response)
				{
					boolean result = false;
					String msg = "网络连接失败，请重试";
					if (NetUtils.isSuccessResponseCode(statusCode))
					{
						CommonCallResult commonResponse = (CommonCallResult) response;
						if ((null != commonResponse) && commonResponse.isOk())
						{
							result = true;
						}
						msg = commonResponse.msg;
					}
					signInCallBack(callback, msg, result);
				}
			}, mContext, CommonCallResult.class);
		}
		else
		{
			signInCallBack(callback, "用户名格式错误", false);
		}
	}

	public void isNeedCaptchacode(final SigninCallBack callBack)
	{

		// Cleared so that this response's first cookie becomes the session used by checkUsername
		// and register, and so that only this response can ask for a captcha.
		cookieCheck = null;
		show = false;

		new Thread(new Runnable() {
			public void run()
			{
				try
				{
					BasicHttpParams httpParams = new BasicHttpParams();
					// Five-second limits on connecting and on waiting for data.
					HttpConnectionParams.setConnectionTimeout(httpParams, 5 * 1000);
					HttpConnectionParams.setSoTimeout(httpParams, 5 * 1000);
					DefaultHttpClient client = new DefaultHttpClient(httpParams);
					HttpGet httpGet = new HttpGet("https://passport.accounts.example/clientapi/check/IsShowCapCode");
					HttpResponse response = client.execute(httpGet);
					HttpEntity entity = response.getEntity();
					// Any other status skips the flag and the cookie, so the callback gets false.
					if (response.getStatusLine().getStatusCode() == 200)
					{
						CommonCallResult result = new CommonCallResult();
						result.fill(entity == null ? null : EntityUtils.toString(entity));
						if (result.code == 1)
						{
							show = true;
						}

						List<Cookie> cookies = client.getCookieStore().getCookies();
						// An empty cookie list makes get(0) throw; the catch below still posts the
						// current value of show.
						if (cookieCheck == null)
							cookieCheck = cookies.get(0);
					}
					// The result is posted to mHandler, so callbacks run on the thread that
					// created this controller. An exception posts what is known so far.
					mHandler.post(new Runnable() {
						public void run()
						{
							signInCallBack(callBack, "", show);
						}
					});

				}
				catch (Exception e)
				{
					e.printStackTrace();
					mHandler.post(new Runnable() {
						public void run()
						{
							signInCallBack(callBack, "", show);
						}
					});
				}
				finally
				{
					isCalling = false;
				}
			}
		}).start();;
	}

	/**
	 * Clears the captcha cookie, requests a new captcha image and posts it, or null on any
	 * exception, to callBack on the handler's thread.
	 */
	public void getVerifyCode(final GetCapCodeCallBack callBack)
	{
		cookieCapcode = null;
		new Thread(new Runnable() {
			public void run()
			{
				try
				{
					BasicHttpParams httpParams = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParams, 5 * 1000);
					HttpConnectionParams.setSoTimeout(httpParams, 5 * 1000);
					DefaultHttpClient client = new DefaultHttpClient(httpParams);
					HttpPost httpPost = new HttpPost("https://passport.accounts.example/captcha");
					HttpResponse response = client.execute(httpPost);
					HttpEntity entity = response.getEntity();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					entity.writeTo(baos);
					byte[] bitmapByte = baos.toByteArray();
					// Kept in a field so the posted runnable can read it; decodeByteArray returns
					// null when the bytes are not a decodable image.
					bit = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, bitmapByte.length);
					baos.close();

					List<Cookie> cook = client.getCookieStore().getCookies();
					if (cook != null)
					{
						for (Cookie c : cook)
						{
							// A "U" cookie fills cookieCheck only when it is empty, so a session
							// taken by isNeedCaptchacode is kept.
							if (c.getName().equals("PHPSESSID"))
								cookieCapcode = c;
							else if (c.getName().equals("U") && cookieCheck == null)
								cookieCheck = c;
						}
					}

					mHandler.post(new Runnable() {
						public void run()
						{
							if (null != callBack)
							{
								callBack.callback(bit);
							}
						}
					});

				}
				catch (Exception e)
				{
					e.printStackTrace();
					// A failed request answers with no image.
					mHandler.post(new Runnable() {
						public void run()
						{
							if (null != callBack)
							{
								callBack.callback(null);
							}
						}
					});
				}
				finally
				{
					isCalling = false;
				}
			}
		}).start();
	}

	/**
	 * Skips the call when no callback was given.
	 */
	private void registerCallback(RegisterCallBack callBack, boolean result, String msg, int code)
	{
		if (null != callBack)
		{
			callBack.callback(result, msg, code);
		}
	}

	public interface GetCapCodeCallBack
	{
		public void callback(Bitmap bitmap);
	}

	/**
	 * Extends SigninCallBack so one object can take token-step failures through signInCallBack and
	 * registration-step failures with a code.
	 */
	public interface RegisterCallBack extends SigninCallBack
	{
		public void callback(boolean result, String msg, int code);
	}
}
