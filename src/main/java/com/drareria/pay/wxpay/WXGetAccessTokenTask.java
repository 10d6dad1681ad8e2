/*
 * Fetches a WeChat access token on whatever thread runs it and hands the raw response body,
 * unparsed, to the listener. run builds the token request from the stored app id and secret. A
 * non-empty body goes to sendSuccess. An empty body or any thrown exception goes to sendError with
 * code 99999 and its PayCode.ResultStatus text. Both helpers do nothing when the listener is null.
 */
package com.drareria.pay.wxpay;

import android.text.TextUtils;

import com.drareria.pay.utils.PayCode;
import com.drareria.pay.utils.PayHttpRequestUtil;

/**
 * 微信支付，获取accesstoken
 */
public class WXGetAccessTokenTask implements Runnable{
	private String mAppid ;
	private String mAppSecret ;
	private WXTaskListener mWXGetAccessTokenListener ;
	
	/**
	 * @param appid				公众平台唯一凭证   appid
	 * @param appsecret   公众平台应用密钥  appsecret
	 */
	public WXGetAccessTokenTask(String appid, String appsecret, WXTaskListener listener){
		mAppid = appid ;
		mAppSecret = appsecret ;
		mWXGetAccessTokenListener = listener ;
	}

	@Override
	public void run() {
		String ret = null ;
		try {
			// 取accesstoken url
			String urlStr = String.format("https://api.weixin.qq.com/cgi-bin/token?grant_type=client_credential&appid=%s&secret=%s", mAppid, mAppSecret);
			ret = PayHttpRequestUtil.getInstace().sentGetRequestReturnString(urlStr, null) ;
			// 有返回信息
			if(!TextUtils.isEmpty(ret)) {
				// The body may still be a WeChat error JSON, so telling a token from an error is
				// left to the listener's success handler.
				sendSuccess(ret);
			} else {
				// 返回信息为空
				sendError(99999, PayCode.ResultStatus.get(99999));
			}
		} catch (Exception e) {
			e.getStackTrace();
			sendError(99999, PayCode.ResultStatus.get(99999));
		}
	}
	
	private void sendError(int errCode, String errMsg){
		if(mWXGetAccessTokenListener != null){
			mWXGetAccessTokenListener.error(errCode, errMsg);
		}
	}
	
	private void sendSuccess(String msg){
		if(mWXGetAccessTokenListener != null){
			mWXGetAccessTokenListener.success(msg);
		}
	}

}
