/*
 * Reads the app's own package details: version code, version name, manifest meta-data, and whether
 * it is a system app. Version code and name are cached in static fields after the first successful
 * lookup through getPackageInfo. getPackageInfo logs and returns null on failure, so the getters
 * then fall back to the caller's default.
 */
package com.pelvivia.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

/**
 * Apk信息获取
 */
public class WlbApkInfoUtils {
    private static final String TAG = WlbApkInfoUtils.class.getSimpleName();

    /**
     * Zero means not cached yet, so an app whose version code is 0 is looked up again on every
     * call.
     */
    private static int sAppVersionCode = 0;

    /**
     * Null or empty means not cached. A null versionName from the package is returned as is,
     * rather than the default.
     */
    private static String sAppVersionName = null;

    /**
     * 获取 APP 版本信息
     *
     * @param context 上下文环境
     * @return 应用版本号
     */
    public static int getAppVersionCode(Context context, int defaultValue) {
        if (context == null) {
            return defaultValue;
        }

        if (sAppVersionCode != 0) {
            return sAppVersionCode;
        }

        PackageInfo packageInfo = getPackageInfo(context);
        if (packageInfo != null) {
            sAppVersionCode = packageInfo.versionCode;
            return sAppVersionCode;
        }

        return defaultValue;
    }

    /**
     * 获取 APP 版本信息
     *
     * @param context 上下文环境
     * @return 应用版本名
     */
    public static String getAppVersionName(Context context, String defaultValue) {
        if (context == null) {
            return defaultValue;
        }

        if (!TextUtils.isEmpty(sAppVersionName)) {
            return sAppVersionName;
        }

        PackageInfo packageInfo = getPackageInfo(context);
        if (packageInfo != null) {
            sAppVersionName = packageInfo.versionName;
            return sAppVersionName;
        }

        return defaultValue;
    }


    /**
     * 获取manifest中的 meta-data
     *
     * @param context  Context
     * @param metaName META-DATA中key设置的名称
     * @return 成功返回string，错误返回defaultValue
     */
    public static String getManifestMetaData(Context context, String metaName,
                                             String defaultValue) {
        if (context == null || TextUtils.isEmpty(metaName)) {
            return defaultValue;
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            // A missing metaData bundle throws inside the try and, like a missing package, is
            // logged and answered with defaultValue. Non-string values come back through toString,
            // so an integer 5 becomes "5".
            Object value = packageManager.getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA).metaData.get(metaName);
            return value == null ? defaultValue : value.toString();
        } catch (Exception e) {
            WlbLogger.t(TAG).e(e, "getManifestMetaData error with key: %s", metaName);
        }
        return defaultValue;
    }

    private static PackageInfo getPackageInfo(Context context) {
        PackageInfo packageInfo = null;

        if (context == null) {
            return null;
        }

        try {
            PackageManager pm = context.getPackageManager();
            packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (Exception ex) {
            WlbLogger.t(TAG).e(ex, "getPackageInfo error");
        }

        return packageInfo;
    }


    /**
     * 是否是系统app
     *
     * @param context Context
     * @return boolean
     */
    public static boolean isSystemApp(Context context) {
        // Delegates to WlbPMUtils with this app's package name. The context must not be null,
        // since getPackageName is called on it first.
        String pkgName = context.getPackageName();
        return WlbPMUtils.isSystemApp(context, pkgName);
    }
}
