/*
 * Task outcome callback; error carries a numeric code and a message.
 */
package com.drareria.pay.wxpay;

public interface WXTaskListener {
	void success(String msg);

	void error(int errCode, String errMsg);
}
