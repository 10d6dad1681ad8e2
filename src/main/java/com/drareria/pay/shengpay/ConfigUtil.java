package com.drareria.pay.shengpay;

import android.content.Context;

import com.shengpay.smc.sdk.common.enums.Stage;

/**
 * 盛付通支付环境配置
 */
public class ConfigUtil {
	private static ConfigUtil instance;

	public static synchronized ConfigUtil getInstance(Context context) {
		if (instance == null) {
			instance = new ConfigUtil();
		}
		return instance;
	}

	public Stage getTargetStage() {
		return Stage.PROD;
	}
}
