/*
 * Holds the app and merchant parameters for a WeChat payment and turns them into the two payloads
 * the payment flow needs. getInfo serializes the prepay fields as JSON for the server request.
 * getPayReq takes the prepay id the server returns, fills an SDK PayReq and signs it. Every value
 * arrives through setters, so callers must set them all before calling getPayReq. If checkParams
 * finds a required one empty or the timestamp zero, getSign returns null and the PayReq is
 * returned with a null sign.
 */
package com.drareria.pay.wxpay;

import android.text.TextUtils;

import com.drareria.pay.utils.PayUtils;
import com.tencent.mm.sdk.modelpay.PayReq;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class WXpayInfo implements WXpayInfoIface {
	private String appid, app_key, app_secret, traceid, noncestr, partner_key,
			app_signature;
	private int timestamp;
	// 默认：sha1
	private String sign_method = "sha1";
	private String package_str;
	private String callbackClassName;
	//商户号
	private String partnerId ;
	private final String input_charset = "UTF-8";
	private final String bank_type = "WX";
	private final String fee_type = "1";

	@Override
	public String getInfo() {
		try {
			JSONObject js = new JSONObject();
			js.put("appid", appid);
			js.put("traceid", traceid);
			js.put("noncestr", noncestr);
			js.put("package", package_str);
			// timestamp is written here as a JSON number, while getPayReq passes the same value to
			// the SDK as a decimal string.
			js.put("timestamp", timestamp);
			js.put("app_signature", app_signature);
			js.put("sign_method", "sha1");
			return js.toString();
		} catch (Exception e) {
			e.getStackTrace();
		}
		// Reached only when building the JSON throws; ZFWXpay treats an empty or null result as
		// error 80004.
		return null;
	}

	public void setSign_method(String sign_method) {
		this.sign_method = sign_method;
	}

	public String getCallbackClassName() {
		return callbackClassName;
	}

	public void setCallbackClassName(String callbackClassName) {
		this.callbackClassName = callbackClassName;
	}
	/**
	 * @Title: getPackage_str
	 * @Description: package中除了paySign
	 * 
	 */
	public String getPackage_str() {
		return package_str;
	}
	/**
	 * @Title: setPackage_str
	 * @Description: package中除了paySign
	 * 
	 */
	public void setPackage_str(String package_str) {
		this.package_str = package_str;
	}
	/**
	 * @Title: getAppid
	 * @Description: 实现WXpayInfoIface 
	 * 			 公众号 appId
	 */
	@Override
	public String getAppid() {
		return appid;
	}

	@Override
	public String getApp_secret() {
		return app_secret;
	}

	public void setApp_secret(String app_secret) {
		this.app_secret = app_secret;
	}

	@Override
	public String getApp_key() {
		return app_key;
	}

	public void setApp_key(String app_key) {
		this.app_key = app_key;
	}

	@Override
	public String getPartner_key() {
		return partner_key;
	}

	public void setPartner_key(String partner_key) {
		this.partner_key = partner_key;
	}
	/**
	 * @Title: setAppid
	 * @param appid  公众号 appId
	 */
	public void setAppid(String appid) {
		this.appid = appid;
	}

	public String getTraceid() {
		return traceid;
	}

	public void setTraceid(String traceid) {
		this.traceid = traceid;
	}

	public String getNoncestr() {
		return noncestr;
	}

	public void setNoncestr(String noncestr) {
		this.noncestr = noncestr;
	}

	public int getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}

	public String getApp_signature() {
		return app_signature;
	}

	public void setApp_signature(String app_signature) {
		this.app_signature = app_signature;
	}

	public String getSign_method() {
		return sign_method;
	}

	@Override
	public String getPartner() {
		return partnerId;
	}

	public void setPartner(String partnerId) {
		this.partnerId = partnerId;
	}

	/**
	 * Requires seven non-empty strings and a non-zero timestamp; app_key is not among them, so an
	 * empty app key can still produce a signature.
	 */
	private boolean checkParams() {
		return !TextUtils.isEmpty(appid) && !TextUtils.isEmpty(noncestr)
				&& timestamp != 0 && !TextUtils.isEmpty(sign_method)
				&& !TextUtils.isEmpty(package_str)
				&& !TextUtils.isEmpty(partner_key)
				&& !TextUtils.isEmpty(app_signature)
				&& !TextUtils.isEmpty(partnerId);
	}
	/**
	 * @Title: getSign
	 * @Description: 按参数顺序拼接 name=value 并做sha1，参数不全时返回null
	 */
	private  String getSign(List<NameValuePair> params){
		if(checkParams()){
			StringBuilder sb = new StringBuilder();
			int i = 0;
			// Every pair except the last is followed by '&', and the last one is appended after
			// the loop, so params needs at least one entry. For pairs a=1 and b=2 the string
			// becomes a=1&b=2, which is then hashed with sha1.
			for(;i<params.size()-1;i++){
				sb.append(params.get(i).getName()).append('=').append(params.get(i).getValue()).append('&');
			}
			String appSign = sb.append(params.get(i).getName()).append('=').append(params.get(i).getValue()).toString();
			
			return PayUtils.sha1(appSign);
		}
		return null ;
	
	}

	/*
	 * @Title: getPayReq
	 * @Description: 用预支付id构造PayReq
	 */
	@Override
	public PayReq getPayReq(String prepayid) {
		PayReq req = new PayReq();
		
		/*
		 * 当对应的callbackClassName是未在AndroidManifest.xml中定义的activity或activity-alias， 
		 * 那么微信sdk会根据callbackFlags设置，有选择性的将请求转发到对应的分享接口,
		 * 这样做会有一定界面上的体验效果问题
		 */
		// 不为空的话， 必须是定义在AndroidManifest.xml中定义的activity或activity-alias
		if(!TextUtils.isEmpty(callbackClassName)){
			PayReq.Options options = new PayReq.Options();
			options.callbackClassName = callbackClassName;
			options.callbackFlags = -1;
			req.options = options ;
		}
		
		req.appId = appid;
		req.partnerId = partnerId;
		req.prepayId = prepayid;
		req.nonceStr = noncestr;
		// The SDK field is a string, so an int timestamp of 12345 becomes "12345".
		req.timeStamp = String.valueOf(timestamp);
		// The SDK receives the package as "Sign=" followed by package_str, and this prefixed
		// value, not the bare package_str, is what gets signed below.
		req.packageValue = "Sign="+package_str ;
		
		// The pairs are added in alphabetical key order, and getSign joins them in list order, so
		// this order fixes the signed string; app_key is part of the signature but is never placed
		// in the request itself.
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("appid", req.appId));
		params.add(new BasicNameValuePair("appkey", app_key));
		params.add(new BasicNameValuePair("noncestr", req.nonceStr));
		params.add(new BasicNameValuePair("package", req.packageValue));
		params.add(new BasicNameValuePair("partnerid", req.partnerId));
		params.add(new BasicNameValuePair("prepayid", req.prepayId));
		params.add(new BasicNameValuePair("timestamp", req.timeStamp));
		
		
		// Null when checkParams fails, yet the request is still returned and ZFWXpay sends it as
		// is.
		req.sign = getSign(params);
		return req;
	}

	@Override
	public String toString() {
		return "appid:" + appid + "\nappkey:" + app_key + "\napp_secret:"
				+ app_secret + "\napp_signature:" + app_signature
				+ "\nnoncestr:" + noncestr + "\npackage_str:" + package_str
				+ "\npartnerId:" + partnerId + "\npartner_key:" + partner_key
				+ "\ntimestamp:" + timestamp;
	}

}
