package com.elnezo.http;

import android.content.Context;
import android.os.Build;

import com.drareria.pay.utils.EncryptionUtils;
import com.elnezo.util.OAIDUtils;
import com.pelvivia.util.WlbApkInfoUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DataUtils
{
	/** Encodes a request payload (the "data" field) with the protocol's scheme. */
	public static String strCode(String json)
	{
		return EncryptionUtils.strCode(json);
	}

	public static String strCodeVoucher(String json)
	{
		return EncryptionUtils.strCode(json);
	}

	/** The channel name from the manifest meta-data SDK_CHANNEL, "" when not set. */
	public static String getChannelStr(Context context)
	{
		return WlbApkInfoUtils.getManifestMetaData(context, "SDK_CHANNEL", "");
	}

	/** What the server is told of the game, the SDK and the device, sent as "sdkInfo". */
	public static JSONObject getSDKInfo(String gameId, Context context) throws JSONException
	{
		JSONObject info = new JSONObject();
		info.put("gameId", gameId);
		info.put("platform", PhoneData.PLATFORM);
		info.put("sdkVer", PhoneData.SDKVERSION);
		info.put("sdkVerCode", PhoneData.SDKVERSIONCODE);
		info.put("channel", getChannelStr(context));
		info.put("packageName", context.getPackageName());
		info.put("appVerCode", WlbApkInfoUtils.getAppVersionCode(context, 0));
		info.put("imei", DeviceUtils.getIMEI(context));
		info.put("adid", DeviceUtils.getAndroidId(context));
		info.put("50uid", DeviceUtils.get50UID(context));
		info.put("oaid", OAIDUtils.getOaid());
		info.put("model", Build.MODEL);
		info.put("osVerCode", Build.VERSION.SDK_INT);
		return info;
	}
}
