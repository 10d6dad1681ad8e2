/*
 * Collects device, app and network facts into one flat JSONObject by calling the device-info,
 * network, apk and traffic helpers in turn. If a put throws JSONException, filling stops at that
 * key and the header returns holding only the keys before it. The object is created before the
 * try, so the method always returns it rather than null.
 */
package com.pelvivia.log;

import android.content.Context;
import android.os.Build;
import android.os.Process;

import com.pelvivia.util.NetworkUtil;
import com.pelvivia.util.TJDeviceInfoUtil;
import com.pelvivia.util.TrafficStatsUtils;
import com.pelvivia.util.WlbApkInfoUtils;
import com.pelvivia.util.WlbLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "header" of a statistics log: who sends it (device, app, network).
 */
public class HeaderBuilder {

    public static JSONObject build(Context context) {
        JSONObject header = new JSONObject();
        try {
            header.put("uid", TJDeviceInfoUtil.getUID(context));
            header.put("uuid", TJDeviceInfoUtil.getUuid(context));
            header.put("imei", TJDeviceInfoUtil.getIMEI(context));
            header.put("imsi", TJDeviceInfoUtil.getImsi(context));
            header.put("iccid", TJDeviceInfoUtil.getICCID(context));
            header.put("mac", TJDeviceInfoUtil.getMac(context));
            header.put("android_id", TJDeviceInfoUtil.getAndroidID(context));
            header.put("resolution", TJDeviceInfoUtil.getDeviceResolution(context));
            header.put("session_id", TJDeviceInfoUtil.getSessionId());
            header.put("system_app", TJDeviceInfoUtil.isSystemApp(context));
            header.put("network_type", NetworkUtil.getNetworkType(context));
            header.put("package", context.getPackageName());
            header.put("app_version_code", WlbApkInfoUtils.getAppVersionCode(context, 0));
            header.put("app_version_name", WlbApkInfoUtils.getAppVersionName(context, ""));
            // Process.myUid() limits the count to this app's own uid.
            header.put("traffic_kb", TrafficStatsUtils.getUidTrafficKbs(Process.myUid()));
            header.put("brand", Build.BRAND);
            header.put("model", Build.MODEL);
            header.put("os_version", Build.VERSION.RELEASE);
        } catch (JSONException e) {
            // The error is only logged; the partly filled header is still returned below.
            WlbLogger.t("HeaderBuilder").e(e, "build header");
        }
        return header;
    }
}
