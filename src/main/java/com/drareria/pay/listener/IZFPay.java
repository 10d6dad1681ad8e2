/*
 * One payment channel; results go to the Pay listener set here.
 */
package com.drareria.pay.listener;

/**
 * 一种支付渠道
 */
public interface IZFPay {
	String pay();

	void setPayListener(Pay pay);
}
