/*
 * Runs a WeChat app payment as a chain of steps. pay checks the installed client's API level,
 * registers the app and starts WXGetAccessTokenTask on a new thread. That task's listener parses
 * the token, posts the JSON from getInfo to the prepay endpoint, builds a signed PayReq from the
 * returned prepay id and hands it to the WeChat client. Each failure is reported through sendError
 * with the server's errcode or a PayCode status. pay itself returns null in both of its paths, so
 * the outcome is delivered only through callbacks.
 */
package com.drareria.pay.wxpay;

import android.app.Activity;
import android.text.TextUtils;

import com.drareria.pay.listener.IZFPay;
import com.drareria.pay.listener.Pay;
import com.drareria.pay.listener.ZFPay;
import com.drareria.pay.utils.PayCode;
import com.drareria.pay.utils.PayHttpRequestUtil;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public class ZFWXpay extends ZFPay implements IZFPay {
	private Activity mActivity;

	private IWXAPI iWXApi;
	private Pay mPay;
	private WXpayInfoIface mInfo;

	/**
	 * 
	 * @param activity
	 * @param info
	 *            微信支付所需信息
	 */
	public ZFWXpay(Activity activity, WXpayInfoIface info) {
		mActivity = activity;
		mInfo = info;
		// info.getAppid() is called here, so info must be non-null when the object is constructed.
		iWXApi = WXAPIFactory.createWXAPI(mActivity, info.getAppid());
	}

	@Override
	public String pay() {
		// sendPayBefore fires before the version check, so even the 80002 failure below is
		// preceded by it.
		sendPayBefore();
		if (check()) {
			// 将该app注册到微信
			iWXApi.registerApp(mInfo.getAppid());

			// 取accesstoken
			WXGetAccessTokenTask wxGetAccessTokenTask = new WXGetAccessTokenTask(mInfo.getAppid(), mInfo.getApp_secret(), new WXTaskListener() {
				@Override
				public void success(String msg) {
					// Runs on the worker thread started below, so the prepay POST happens off the
					// caller's thread and the sendError and sendPaySuccess calls are made from
					// that thread.
					String access_token = null;
					int expire = 0;
					try {
						JSONObject json = new JSONObject(msg);
						// A token reply and a WeChat error reply both arrive as success; the
						// presence of access_token tells them apart.
						if (json.has("access_token")) {
							access_token = json.getString("access_token");
							expire = json.getInt("expires_in");
						} else {
							sendError(json.getInt("errcode"), json.getString("errmsg"));
							return;
						}

					} catch (Exception e) {
						e.getStackTrace();
						sendError(80001, PayCode.ResultStatus.get(80001));
						return;
					}

					try {

						// 获取预支付所需信息
						String info = mInfo.getInfo();
						if (TextUtils.isEmpty(info)) {
							sendError(80004, PayCode.ResultStatus.get(80004));
							return;
						}

						// 向微信服务器发起预支付获取预支付码，通过发起http协议的post请求方式
						// 获取 prepay url
						String urlPrePay = String.format("https://api.weixin.qq.com/pay/genprepay?access_token=%s", access_token);
						// 发起预支付
						String ret = PayHttpRequestUtil.getInstace().sentPostRequestReturnString(urlPrePay, info);

						// 解析预支付返回的信息
						JSONObject json;
						if (!TextUtils.isEmpty(ret)) {
							json = new JSONObject(ret);
						} else {
							// 返回信息为空
							sendError(80005, PayCode.ResultStatus.get(80005));
							return;
						}
						// Both a prepayid and errcode 0 are required; a reply without errcode
						// throws here and is reported as 80004 by the catch.
						if (json.has("prepayid") && json.getInt("errcode") == 0) {
							String prepayid = json.getString("prepayid");
							
							PayReq req = mInfo.getPayReq(prepayid);
							iWXApi.sendReq(req);
							// Reports only that the request was handed to the WeChat client, not
							// that the payment completed.
							sendPaySuccess("正在打开微信支付");
						} else {
							sendError(json.getInt("errcode"), json.getString("errmsg"));
							return;
						}

					} catch (Exception e) {
						e.getStackTrace();
						sendError(80004, PayCode.ResultStatus.get(80004));
						return;
					}

				}

				@Override
				public void error(int errCode, String errMsg) {
					sendError(errCode, errMsg);
				}
			});
			new Thread(wxGetAccessTokenTask).start();
		} else {
			// 开启直接失败
			sendError(80002, PayCode.ResultStatus.get(80002));
		}
		return null;

	}

	// 检查微信客户端支持的API版本是否满足支付要求
	private boolean check() {
		// Fails when the reported API level is below the fixed threshold, which makes pay report
		// 80002.
		return iWXApi != null && iWXApi.getWXAppSupportAPI() >= 570425345;
	}

}
