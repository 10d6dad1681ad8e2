/*
 * Holds static request identifiers used as request parameters, plus a lazily created process-wide
 * instance that keeps the application context and an OAID string. getInstance creates the instance
 * on the first call and later fills in a context that was missing.
 */
package com.elnezo.http;

import android.content.Context;
import android.text.TextUtils;

public class PhoneData
{

	public static String PLATFORM = "YW";

	public static String BELONG = "game_sdk";

	public static String SDKVERSION = "4.1";

	public static int SDKVERSIONCODE = 41;

	public static String MID = "andsy";

	private static PhoneData data;

	private PhoneData(Context context)
	{
		if (context != null)
		{
			mContext = context.getApplicationContext();
		}

	}

	private transient Context mContext;

	public static PhoneData getInstance(Context context)
	{
		// Only the first call constructs the instance; later contexts are used only to fill a null
		// mContext.
		if (data == null)
		{
			data = new PhoneData(context);
		}
		if (data.mContext == null && context != null)
		{
			data.mContext = context.getApplicationContext();
		}
		return data;
	}

	public String OAID = "";

	public void setOAID(String oaid)
	{
		// A null or empty OAID is ignored, so the previous value is kept.
		if (!TextUtils.isEmpty(oaid))
		{
			this.OAID = oaid;
		}
	}
}
