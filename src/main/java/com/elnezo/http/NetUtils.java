package com.elnezo.http;

import android.content.Context;

import com.pelvivia.util.NetworkUtil;

public class NetUtils
{
	public static boolean isNetworkAvailable(Context context)
	{
		return NetworkUtil.isConnected(context);
	}

	/** code is a transaction code: the HTTP status, or 600100/600103/600104/-100 on failure. */
	public static boolean isSuccessResponseCode(int code)
	{
		return code == 200;
	}
}
