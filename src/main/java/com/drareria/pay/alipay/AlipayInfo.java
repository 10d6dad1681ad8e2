/*
 * Pay order whose getInfo returns the server-signed string field unchanged.
 */
package com.drareria.pay.alipay;

import com.drareria.pay.listener.PayInfo;

/**
 * 支付宝订单：服务器签好名的订单串
 */
public class AlipayInfo implements PayInfo {
	public String signedParam;

	@Override
	public Object getInfo() {
		return signedParam;
	}
}
