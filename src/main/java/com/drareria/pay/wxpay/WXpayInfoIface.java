/*
 * Supplies the app's ids and keys, and builds the PayReq for a given prepay id.
 */
package com.drareria.pay.wxpay;

import com.tencent.mm.sdk.modelpay.PayReq;

/**
 * 微信支付所需信息
 */
public interface WXpayInfoIface {
	/** 预支付请求的 JSON 串 */
	String getInfo();

	String getAppid();

	String getApp_secret();

	String getApp_key();

	String getPartner_key();

	String getPartner();

	PayReq getPayReq(String prepayid);
}
