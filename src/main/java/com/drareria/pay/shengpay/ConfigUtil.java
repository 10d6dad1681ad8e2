/*
 * Singleton that always targets the PROD stage; getInstance ignores its Context and returns the
 * one shared instance.
 */
package com.drareria.pay.shengpay;

import android.content.Context;

import com.shengpay.smc.sdk.common.enums.Stage;

/**
 * 盛付通支付环境配置
 */
public class ConfigUtil {
	private static final ConfigUtil instance = new ConfigUtil();

	public static ConfigUtil getInstance(Context context) {
		return instance;
	}

	public Stage getTargetStage() {
		return Stage.PROD;
	}
}
