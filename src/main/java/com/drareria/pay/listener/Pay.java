/*
 * Callbacks a payment channel reports to, from before-pay through error.
 */
package com.drareria.pay.listener;

/**
 * 支付渠道的结果监听
 */
public interface Pay {
	void payBefore();

	void error(int code, String msg);

	void paySuccess(String msg);

	void payError(int code, String msg);
}
