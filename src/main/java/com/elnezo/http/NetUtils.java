package com.elnezo.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtils
{
	public static boolean isNetworkAvailable(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** code is a transaction code: the HTTP status, or 600100/600103/600104/-100 on failure. */
	public static boolean isSuccessResponseCode(int code)
	{
		return code == 200;
	}
}
