/*
 * Order data for a channel; getInfo's runtime type differs by channel.
 */
package com.drareria.pay.listener;

/**
 * 支付渠道所需的订单信息
 */
public interface PayInfo {
	Object getInfo();
}
