/*
 * Returns device identifiers and hardware facts as strings, mostly by handing off to
 * TJDeviceInfoUtil. Brand and model are read straight from Build, and the OAID comes from
 * OAIDUtils. Only getNetworkType has logic of its own.
 */
package com.elnezo.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.elnezo.util.OAIDUtils;
import com.pelvivia.util.TJDeviceInfoUtil;

/** Device facts, as strings, for the pay page and sdkInfo. */
public class DeviceUtils
{
	public static String getIMEI(Context context)
	{
		return TJDeviceInfoUtil.getIMEI(context);
	}

	public static String getMAC(Context context)
	{
		return TJDeviceInfoUtil.getMac(context);
	}

	public static String getIMSI(Context context)
	{
		return TJDeviceInfoUtil.getImsi(context);
	}

	public static String getAndroidId(Context context)
	{
		return TJDeviceInfoUtil.getAndroidID(context);
	}

	public static String getBrand()
	{
		return Build.BRAND;
	}

	public static String getModel()
	{
		return Build.MODEL;
	}

	public static String getResolution(Context context)
	{
		return TJDeviceInfoUtil.getDeviceResolution(context);
	}

	/** "wifi", the mobile network's subtype name (e.g. "LTE"), or "" without a network. */
	public static String getNetworkType(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service and a missing active network both reach the empty-string
		// return below.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return "";
		// Every connected type other than wifi falls to its subtype name, not only mobile ones.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : info.getSubtypeName();
	}

	public static String get50UID(Context context)
	{
		return TJDeviceInfoUtil.getUID(context);
	}

	public static String getIccid(Context context)
	{
		return TJDeviceInfoUtil.getICCID(context);
	}

	public static String get50OAID()
	{
		return OAIDUtils.getOaid();
	}
}
