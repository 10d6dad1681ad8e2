/*
 * Single-method parser; each implementation defines its own input format.
 */
package com.drareria.pay.listener;

/**
 * 从渠道返回的原始字符串中取出结果码
 */
public interface PayResult {
	String getResult(String result);
}
