/*
 * Static lookup from integer result code to message text, filled once when the class loads. Codes
 * from several channels share one map, and get returns null for any code not listed.
 */
package com.drareria.pay.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 支付错误码及其说明
 */
public class PayCode {
	public static final Map<Integer, String> ResultStatus = new HashMap<Integer, String>();

	static {
		// 支付宝返回的状态
		ResultStatus.put(4000, "订单支付失败");
		ResultStatus.put(5000, "重复请求");
		ResultStatus.put(6001, "用户中途取消");
		ResultStatus.put(6002, "网络连接出错");
		ResultStatus.put(6004, "支付结果未知");
		ResultStatus.put(8000, "正在处理中");
		// 订单与签名
		ResultStatus.put(4001, "订单信息错误");
		ResultStatus.put(70000, "应用签名校验失败");
		// 微信支付
		ResultStatus.put(80001, "获取access_token失败");
		ResultStatus.put(80002, "未安装微信或微信版本过低");
		ResultStatus.put(80004, "获取预支付信息失败");
		ResultStatus.put(80005, "预支付返回为空");
		ResultStatus.put(99999, "未知错误");
	}
}
