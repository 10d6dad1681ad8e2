/*
 * Stateless pass-throughs that hand every argument unchanged to WebViewActivity's static methods
 * of the same name and return their results.
 */
package com.drareria.pay.utils;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.elnezo.account.WebViewActivity;

/**
 * 网页跳转用到的判断，与 WebViewActivity 的同名方法为同一逻辑
 */
public class UrlUtils {
	public static boolean isHttpUrl(String url) {
		return WebViewActivity.isHttpUrl(url);
	}

	public static void bridgeFor(WebView web, Object bridge, String name, String url, String base) {
		WebViewActivity.bridgeFor(web, bridge, name, url, base);
	}

	public static boolean deviceCanHandleIntent(Context context, Intent intent) {
		return WebViewActivity.deviceCanHandleIntent(context, intent);
	}
}
